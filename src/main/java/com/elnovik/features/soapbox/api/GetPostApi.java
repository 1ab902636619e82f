/*
 * Loads a single post by ID and caches its view model under type 1 by topic and ID. A successful
 * reply has its preview text copied into the body and its images extracted before it is wrapped.
 * For detail views the post's comments are fetched synchronously, flattened, filtered and handed
 * to the comments manager. An unsuccessful reply becomes a stream error carrying the server's
 * error text.
 */
package com.elnovik.features.soapbox.api;

import android.content.Context;

import com.elnovik.connection.NetworkService;
import com.elnovik.data.CacheableApi;
import com.elnovik.data.DataManager;
import com.elnovik.data.ViewModelApiRequest;
import com.elnovik.features.comments.api.CommentsResponse;
import com.elnovik.features.soapbox.SoapboxPost;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.SoapboxComments;
import com.elnovik.social.CommentsManager;

import io.reactivex.Observable;

public class GetPostApi extends CacheableApi<SoapboxViewModel<SoapboxPost>, ViewModelApiRequest>
{
	NetworkService ns;
	
	public GetPostApi(Context context, SoapboxViewModel<SoapboxPost> model, NetworkService ns)
	{
		super(context, model);
		this.ns = ns;
	}
	
	@Override
	protected void cache(SoapboxViewModel<SoapboxPost> model, ViewModelApiRequest request)
	{
		DataManager.getInstance().storeSoapboxViewModel(model);
	}
	
	@Override
	protected SoapboxViewModel<SoapboxPost> getFromCache(ViewModelApiRequest request)
	{
		return DataManager.getInstance().getSoapboxViewModel(1, request.topic, request.id);
	}
	
	@Override
	protected Observable<SoapboxViewModel<SoapboxPost>> getFromNetwork(ViewModelApiRequest request)
	{
		return ns.getPost(request.id)
				.map(response ->
				{
					if (response.success)
					{
						// The body is overwritten with the preview text before extractImages runs,
						// so images are taken from that text.
						response.post.body = response.post.previewText;
						response.post.extractImages();
						SoapboxViewModel<SoapboxPost> model = SoapboxViewModel.create(response.post);
						if (request.isDetailView)
						{
							CommentsManager commentsManager = CommentsManager.getInstance(context);
							// The blocking comments call runs inside the map, on the thread that
							// delivers the post reply.
							CommentsResponse commentsResponse = (CommentsResponse) ns.communityGetComments(SoapboxApiHelper.create(1).getNamedType(), request.id).blockingGet();
							SoapboxComments comments = new SoapboxComments(commentsResponse.comments);
							comments.assureFlatten();
							comments.filter(commentsManager, 1);
							commentsManager.addSoapboxComments(comments, request.id, 1);
						}
						cache(model, request);
						return model;
					}
					else
					{
						// Throwing inside map ends the stream with this error instead of emitting
						// a model, and nothing is cached.
						throw new RuntimeException(response.error);
					}
				})
				.toObservable();
	}
}
