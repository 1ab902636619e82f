/*
 * Loads the comments for one cluster id from the current locale's content host, filters them
 * through CommentsManager, and, when tags can be shown, stores each item's tags in TagsManager as
 * a side effect. Network access goes through the RetryNetworkTask execute(url) helper; an empty
 * body or any parsing failure yields null. The listener gets onSuccess with the parsed comments or
 * onError on null, and nothing if the task was cancelled or no listener was given.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elnovik.extras.TagsManager;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.Tag;
import com.elnovik.social.CommentsManager;

import java.lang.reflect.Type;
import java.util.List;

public class GetClustersCommentsTask extends RetryNetworkTask<Long, Void, ClusterComments> {

	private Context context;
	private TaskListener<ClusterComments> listener;
	
	public GetClustersCommentsTask(Context ctx,  TaskListener<ClusterComments> listener) {
		super(ctx);
		this.context = ctx;
		this.listener = listener;
	}
	
	@Override
	protected ClusterComments doInBackground(Long... params) {
		TagsManager manager = TagsManager.getInstance(context);
		String contentHost = LocaleManager.getInstance().getCurrentLocale().getContentHost();
		Long clusterId = params[0];

		// For content host H and cluster id 42 this gives Hapi3/get_cluster_comments/42.json.
		String url = String.format("%1$sapi3/get_cluster_comments/%2$d.json", contentHost, clusterId);
		String data = execute(url);

		try {

			if(TextUtils.isEmpty(data))
				return null;
			
			ClusterComments clusterComments = new Gson().fromJson(data, ClusterComments.class);
			clusterComments.assureFlatten();

			clusterComments.filter(CommentsManager.getInstance(context), 0);

		    long commentsClusterId = clusterComments.getClusterID();
		    
		    // parse tags.
			JsonElement elem = new JsonParser().parse(data);
			
			JsonObject obj = elem.getAsJsonObject();
			JsonArray items = obj.getAsJsonArray("items");

            if (TagsManager.canShowTags()) {
                for (JsonElement item : items) {
                    JsonArray tagArray = item.getAsJsonObject().getAsJsonArray("tags");
                    Type type = new TypeToken<List<Tag>>() {
                    }.getType();
                    List<Tag> tags = new Gson().fromJson(tagArray, type);
                    manager.setTags(commentsClusterId, item.getAsJsonObject().get("itemID").getAsLong(), tags);
                }
            }

		return clusterComments;
		
	    }catch (Exception e) {
		  return null;
	    }

	}// end of doInBackground
	
	@Override
	protected void onPostExecute(ClusterComments result) {
		
		if(listener != null) {
			if(!isCancelled()) {
				if(result == null)
					listener.onError();
				else
					listener.onSuccess(result);
			}
		}
	}
	
}
