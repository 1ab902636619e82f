/*
 * Loads a question with its answers by ID, caching the question view model under type 2 by topic
 * and ID. The network path wraps the question, attaches the answer list, extracts images, and
 * stamps each answer with the question's ID and mailbox. For detail views it also fetches,
 * flattens, filters and registers the question's comments before caching. The merge path drops
 * stale hidden auto-answers from each model the base class emits, and GetAnswerApi uses this class
 * to find answers inside a question.
 */
package com.elnovik.features.soapbox.api;

import android.content.Context;

import com.elnovik.connection.NetworkService;
import com.elnovik.data.CacheableApi;
import com.elnovik.data.DataManager;
import com.elnovik.data.ViewModelApiRequest;
import com.elnovik.features.comments.api.CommentsResponse;
import com.elnovik.features.soapbox.QuestionViewModel;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.model.SoapboxComments;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.DateTimeUtil;

import io.reactivex.Observable;

import java.util.Iterator;

public class GetQuestionApi extends CacheableApi<QuestionViewModel, ViewModelApiRequest>
{
	private final NetworkService ns;
	private final SoapboxManager soapboxManager;
	
	public GetQuestionApi(Context context, QuestionViewModel model, NetworkService ns, SoapboxManager soapboxManager)
	{
		super(context, model);
		this.ns = ns;
		this.soapboxManager = soapboxManager;
	}
	
	@Override
	public Observable<QuestionViewModel> getAsMerge(ViewModelApiRequest request)
	{
		// The filter removes answers from the model's own list in place, so the emitted model is
		// changed rather than copied.
		return super.getAsMerge(request)
				.map(questionViewModel ->
				{
					if (questionViewModel.answers != null)
					{
						Iterator<SoapboxAnswer> iterator = questionViewModel.answers.iterator();
						while (iterator.hasNext())
						{
							SoapboxAnswer answer = iterator.next();
							// An answer is dropped only if it is an auto-answer, is not visible,
							// and was last updated more than one hour ago. For example, a hidden
							// auto-answer 2 hours old is removed, while one exactly 1 hour old
							// stays.
							if (SoapboxManager.isAutoAnswer(answer)
									&& !answer.isVisible
									&& DateTimeUtil.hoursSince(answer.updateTime) > 1)
							{
								// Removing through the iterator keeps the loop valid; removing
								// from the list directly during the loop could raise
								// ConcurrentModificationException.
								iterator.remove();
							}
						}
					}
					return questionViewModel;
				});
	}
	
	@Override
	protected void cache(QuestionViewModel model, ViewModelApiRequest request)
	{
		DataManager.getInstance().storeSoapboxViewModel(model);
	}
	
	@Override
	protected QuestionViewModel getFromCache(ViewModelApiRequest request)
	{
		return (QuestionViewModel) DataManager.getInstance().getSoapboxViewModel(2, request.topic, request.id);
	}
	
	@Override
	protected Observable<QuestionViewModel> getFromNetwork(ViewModelApiRequest request)
	{
		return ns.getQuestion(request.id)
				.map(response ->
				{
					QuestionViewModel model = new QuestionViewModel(response.question);
					model.answers = response.answers;
					model.entry.extractImages();
					if (model.answers != null)
					{
						for (SoapboxAnswer answer : model.answers)
						{
							// Each answer is tied back to its question ID and takes the question's
							// mailbox value.
							answer.questionID = model.getItemId();
							answer.mailbox = response.question.mailbox;
						}
					}
					if (request.isDetailView)
					{
						CommentsManager commentsManager = CommentsManager.getInstance(context);
						CommentsResponse commentsResponse = (CommentsResponse) ns.communityGetComments(SoapboxApiHelper.create(2).getNamedType(), request.id).blockingGet();
						SoapboxComments comments = new SoapboxComments(commentsResponse.comments);
						comments.assureFlatten();
						// Comments are requested under the question type name but filtered and
						// stored with comment type 3, the same value SoapboxQuestion reports as
						// its comment type.
						comments.filter(commentsManager, 3);
						commentsManager.addSoapboxComments(comments, request.id, 3);
					}
					cache(model, request);
					return model;
				})
				.toObservable();
	}
}
