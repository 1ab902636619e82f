/*
 * Request for a poll view model: the base ID and detail-view flag, plus the read token passed to
 * the poll results call.
 */
package com.elnovik.features.soapbox.api;

import com.elnovik.data.ViewModelApiRequest;

public class PollModelApiRequest extends ViewModelApiRequest
{
	public String readToken;
	
	public PollModelApiRequest(String readToken, long id, boolean isDetailView)
	{
		super(id, isDetailView);
		this.readToken = readToken;
	}
}
