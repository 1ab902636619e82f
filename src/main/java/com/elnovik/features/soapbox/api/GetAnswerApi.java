/*
 * Loads a single answer by fetching its parent question through the shared question API and
 * picking the answer with the requested ID out of that question's answer list. Cached answer
 * models are looked up under type 4 by topic and ID. For detail views it also fetches the answer's
 * comments synchronously, then flattens and filters them and registers them with the comments
 * manager. Finally it attaches the parent question and caches the model.
 */
package com.elnovik.features.soapbox.api;

import android.content.Context;

import com.elnovik.connection.NetworkService;
import com.elnovik.data.CacheableApi;
import com.elnovik.data.DataManager;
import com.elnovik.data.ViewModelApiRequest;
import com.elnovik.features.comments.api.CommentsResponse;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.SoapboxComments;
import com.elnovik.social.CommentsManager;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class GetAnswerApi extends CacheableApi<SoapboxViewModel<SoapboxAnswer>, ViewModelApiRequest>
{
	private final NetworkService ns;
	private final GetQuestionApi getQuestionApi;
	
	public GetAnswerApi(Context context, SoapboxViewModel<SoapboxAnswer> model, NetworkService ns, GetQuestionApi getQuestionApi)
	{
		super(context, model);
		this.ns = ns;
		this.getQuestionApi = getQuestionApi;
	}
	
	@Override
	protected void cache(SoapboxViewModel<SoapboxAnswer> model, ViewModelApiRequest request)
	{
		DataManager.getInstance().storeSoapboxViewModel(model);
	}
	
	@Override
	protected SoapboxViewModel<SoapboxAnswer> getFromCache(ViewModelApiRequest request)
	{
		return DataManager.getInstance().getSoapboxViewModel(4, request.topic, request.id);
	}
	
	@Override
	protected Observable<SoapboxViewModel<SoapboxAnswer>> getFromNetwork(ViewModelApiRequest request)
	{
		// The request's parentID names the question. The result is moved onto the IO scheduler, so
		// the blocking comments call inside the map does not run on the caller's thread.
		return getQuestionApi.get(new ViewModelApiRequest(request.parentID))
				.observeOn(Schedulers.io())
				.map(questionModel ->
				{
					if (questionModel.answers != null)
					{
						for (SoapboxAnswer answer : questionModel.answers)
						{
							// Matching uses answerID only, and the first match wins. If nothing
							// matches, or the question has no answers, the map throws and the
							// stream ends in an error.
							if (answer.answerID == request.id)
							{
								SoapboxViewModel<SoapboxAnswer> model = SoapboxViewModel.create(answer);
								if (request.isDetailView)
								{
									CommentsManager commentsManager = CommentsManager.getInstance(context);
									// blockingGet waits for the comments call on the current IO
									// thread; a failure there throws, so the model is neither
									// cached nor returned.
									CommentsResponse commentsResponse = (CommentsResponse) ns.communityGetComments(SoapboxApiHelper.create(4).getNamedType(), request.id).blockingGet();
									SoapboxComments comments = new SoapboxComments(commentsResponse.comments);
									comments.assureFlatten();
									comments.filter(commentsManager, 4);
									commentsManager.addSoapboxComments(comments, request.id, 4);
								}
								// The question model becomes the answer's parent, so views can
								// reach the question from the answer model.
								model.parentModel = questionModel;
								cache(model, request);
								return model;
							}
						}
					}
					throw new RuntimeException("Could not find answer with ");
				})
				.toObservable();
	}
}
