/*
 * Combines two lookups for the id passed as the first parameter: item metadata and, when
 * CommentsManager is enabled, the cluster comments, delivered together to a TaskListener2. Each
 * lookup fails on its own and leaves null in its slot, so onSuccess can receive null metadata,
 * null comments, or both. Both requests run one after the other through RetryNetworkTask's execute
 * helper, metadata first. Reading the comments also stores per-item tags in TagsManager.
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
import com.elnovik.fullcontent.FullContentItemProviderImpl;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.Tag;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;

import java.lang.reflect.Type;
import java.util.List;

public class GetItemViewExtrasTask extends RetryNetworkTask<Long, Void, GetItemViewExtrasTask.Response> {
	private final TaskListener2<ItemMetadata, ClusterComments> listener;
	private final boolean isProprietaryContent;
	/**
	 * When true, the comments URL gets a t parameter holding the current time in milliseconds, so
	 * repeated requests never share a URL.
	 */
	private final boolean fromNotification;

	public static class Response {
		public ItemMetadata metadata;
		public ClusterComments clusterComments;
	}

	public GetItemViewExtrasTask(final TaskListener2<ItemMetadata, ClusterComments> listener,
	                             Context ctx,
	                             boolean isProprietaryContent) {
		// fromNotification defaults to false, so the comments URL is used unchanged.
		this(listener,ctx,isProprietaryContent,false);
	}

	public GetItemViewExtrasTask(final TaskListener2<ItemMetadata, ClusterComments> listener,
								 Context ctx,
								 boolean isProprietaryContent,
                                 boolean fromNotification) {
		super(ctx);
		this.listener = listener;
		this.isProprietaryContent = isProprietaryContent;
        this.fromNotification = fromNotification;
	}

	@Override
	protected GetItemViewExtrasTask.Response  doInBackground(Long... params) {
		Response response = new Response();
		// Unboxing here requires a non-null first parameter.
		long clusterId = params[0];

		response.metadata = getMetadata(clusterId);

        if (CommentsManager.isEnabled()) {
            response.clusterComments = getComments(clusterId);
        }

		// doInBackground never returns null, so onPostExecute reaches onSuccess whenever it runs.
		return response;
	}

	private ClusterComments getComments(long clusterId) {
		TagsManager manager = TagsManager.getInstance(context);
		String contentHost = LocaleManager.getInstance().getCurrentLocale().getContentHost();

		// For content host H and cluster id 42 this gives Hapi3/get_cluster_comments/42.json, with
		// the t parameter added when fromNotification is set.
		String url = String.format("%1$sapi3/get_cluster_comments/%2$d.json", contentHost, clusterId);
		String data = execute(fromNotification ? CommonUtilities.addURLParameter(url, "t", String.valueOf(System.currentTimeMillis())) : url);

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

        } catch (Exception e) {
            // A failure while reading tags, such as an item without itemID, lands here and
            // discards the already parsed comments too.
            return null;
        }
	}

	/**
	 * Fetches and parses the item JSON, trims previewText and, for proprietary content, fetches
	 * and converts the item HTML in a second request; empty bodies, null parses and exceptions all
	 * give null, and exceptions are also logged.
	 */
	private ItemMetadata getMetadata(long clusterID) {
		try {
			final String url = LocaleManager.getInstance().getItemUrl(clusterID, isProprietaryContent);
			final String data = execute(url);

			if (TextUtils.isEmpty(data))
				return null;
			else {
				final ItemMetadata metadata = new Gson().fromJson(data, ItemMetadata.class);
				if (metadata != null) {
					if (!TextUtils.isEmpty(metadata.previewText)) {
						metadata.previewText = metadata.previewText.trim();
					}

					if (isProprietaryContent) {
						String fullContentItemsHTML = execute(LocaleManager.getInstance().getItemHTMLUrl(clusterID));
						metadata.fullContentItems = new FullContentItemProviderImpl().provideItems(fullContentItemsHTML);
					}
					return metadata;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.LOGI("GetItemViewExtrasTask", "Could not load ItemMetadata");
		}
		return null;
	}

	@Override
	protected void onPostExecute(GetItemViewExtrasTask.Response data) {
		super.onPostExecute(data);
		// Metadata and comments are passed on as they are, so either may be null.
		if(listener != null) {
			if(data == null)
				listener.onError();
			else
				listener.onSuccess(data.metadata, data.clusterComments);
		}
	}
}
