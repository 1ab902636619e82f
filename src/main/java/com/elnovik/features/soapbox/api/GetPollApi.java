/*
 * Loads a poll and its vote results by ID and read token, caching the view model under type 0 by
 * topic and ID. The network path wraps the returned poll in a view model and attaches a fresh
 * PollResult holding the request's read token and the reply's vote counts. For detail views it
 * then fetches the poll's comments, filters them and registers them before caching.
 */
package com.elnovik.features.soapbox.api;

import android.content.Context;

import com.elnovik.connection.NetworkService;
import com.elnovik.data.CacheableApi;
import com.elnovik.data.DataManager;
import com.elnovik.features.comments.api.CommentsResponse;
import com.elnovik.features.soapbox.PollResult;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxPoll;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.SoapboxComments;
import com.elnovik.social.CommentsManager;

import io.reactivex.Observable;

public class GetPollApi extends CacheableApi<SoapboxViewModel<SoapboxPoll>, PollModelApiRequest>
{
	NetworkService ns;
	SoapboxManager soapboxManager;
	
	public GetPollApi(Context context, SoapboxViewModel<SoapboxPoll> model, NetworkService ns, SoapboxManager soapboxManager)
	{
		super(context, model);
		this.ns = ns;
		this.soapboxManager = soapboxManager;
	}
	
	@Override
	protected void cache(SoapboxViewModel<SoapboxPoll> model, PollModelApiRequest request)
	{
		DataManager.getInstance().storeSoapboxViewModel(model);
	}
	
	@Override
	protected SoapboxViewModel<SoapboxPoll> getFromCache(PollModelApiRequest request)
	{
		return DataManager.getInstance().getSoapboxViewModel(0, request.topic, request.id);
	}
	
	@Override
	protected Observable<SoapboxViewModel<SoapboxPoll>> getFromNetwork(PollModelApiRequest request)
	{
		return ns.getPollResult(request.id, request.readToken)
				.map(pollResultResponse ->
				{
					SoapboxViewModel<SoapboxPoll> model = SoapboxViewModel.create(pollResultResponse.poll);
					// A new PollResult replaces any result the poll entry already carried; the
					// read token comes from the request, not from the reply.
					model.entry.pollResult = new PollResult();
					model.entry.pollResult.readToken = request.readToken;
					model.entry.pollResult.votes = pollResultResponse.votes;
					if(request.isDetailView)
					{
						CommentsManager commentsManager = CommentsManager.getInstance(context);
						// Comments are requested under the poll type name but filtered and stored
						// with comment type 2. The blocking call runs on whatever thread delivers
						// the poll result.
						CommentsResponse commentsResponse = (CommentsResponse) ns.communityGetComments(SoapboxApiHelper.create(0).getNamedType(), request.id).blockingGet();
						SoapboxComments comments = new SoapboxComments(commentsResponse.comments);
						comments.assureFlatten();
						comments.filter(commentsManager, 2);
						commentsManager.addSoapboxComments(comments, request.id, 2);
					}
					// Caching happens only after the comments are registered, so a failure in the
					// comments call skips caching and ends the stream in an error.
					cache(model, request);
					return model;
				})
				.toObservable();
	}
}
