/*
 * Server reply to a poll vote: the updated poll, vote counts keyed by string, and a read token.
 */
package com.elnovik.features.soapbox.api;

import com.elnovik.connection.BaseResponse;
import com.elnovik.features.soapbox.SoapboxEntry;

import java.util.HashMap;

public class CastPollVoteResponse extends BaseResponse
{
	public SoapboxEntry poll;
	public HashMap<String, Integer> votes;
	public String readToken;
}
