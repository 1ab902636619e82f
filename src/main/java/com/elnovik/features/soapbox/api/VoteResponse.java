/*
 * Adds up and down vote counts to the base response fields.
 */
package com.elnovik.features.soapbox.api;

import com.elnovik.connection.BaseResponse;

public class VoteResponse extends BaseResponse
{
  public int upVotes;
  public int downVotes;
}
