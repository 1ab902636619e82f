/*
 * Fetches a page of news clusters from the URL given by a URLProvider, annotates and filters them
 * against local databases, stores them, and hands a Response to the listener on the main thread.
 * doInBackground expects two parameters: the selected topic and a true or false flag for retrying
 * on empty responses. Parsed clusters get read and read-later flags and topic names, clusters in
 * blocked topics are dropped, blocked sources are removed, and comments are prefetched for each
 * cluster's shown item. A static succeededOnce flag, shared by every instance, switches off the
 * empty-response retry after the first accepted response.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.LatestNewsResultModel;
import com.elnovik.model.RelatedItems;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GetClustersTask extends RetryNetworkTask<String, Void, GetClustersTask.Response> {
	/**
	 * Topic selected to fetch current request data
	 */
	private String selectedTopic;
	private int maxResults;
	private boolean isLazyLoad;
	/**
	 * Starts as an empty list, so a successful page with no clusters still yields an empty list in
	 * the Response rather than null.
	 */
	List<Clusters> dataList;
	private final URLProvider provider;

	/**
	 * Supplies the request URL and is notified about empty responses.
	 */
	public interface URLProvider {
		String provideURL();

		int getCurrentPerspective();

		void onEmptyResponse(int perspective);
	}

    /**
     * Result handed to the listener; totalItemsFetchedInTask counts clusters before any filtering
     * and totalFilteredItemsFetchedInTask counts those left in data.
     */
    public class Response {
        public List<Clusters> data;
        public String selectedTopic;
        public int maxResults;
        public boolean isLazyLoad;
        public int totalItemsFetchedInTask;
        public int totalFilteredItemsFetchedInTask;
        public String language;
        public int perspective;

        @Override
        public String toString() {
            return "Response{" +
                    "data=" + data +
                    ", selectedTopic='" + selectedTopic + '\'' +
                    ", maxResults=" + maxResults +
                    ", isLazyLoad=" + isLazyLoad +
                    ", totalItemsFetchedInTask=" + totalItemsFetchedInTask +
                    ", totalFilteredItemsFetchedInTask=" + totalFilteredItemsFetchedInTask +
                    ", language='" + language + '\'' +
                    ", perspective=" + perspective +
                    '}';
        }
    }

	private final TaskListener<Response> listener;
	private Context context;
	private int perspective;
	/**
	 * Set once the provider has been told about an empty response, so onPostExecute delivers
	 * nothing at all, not even onError.
	 */
	private boolean ignoreResponse;
	/**
	 * Locale language at construction, compared again in onPostExecute so results for a language
	 * the user has since switched away from are dropped.
	 */
	private String language;
	int totalFetched;
    /**
     * Bound to the main looper; onSuccess is posted through it, so it runs after onPostExecute has
     * returned rather than inside it.
     */
    private Handler handler;

    public GetClustersTask(Context ctx, boolean isLazyLoad, URLProvider provider, TaskListener<Response> listener, int perspective) {
		super(ctx);
		this.context = ctx;
        this.perspective = perspective;
		this.isLazyLoad = isLazyLoad;
		language = LocaleManager.getInstance().getCurrentLocale().getLang();
		dataList = new ArrayList<Clusters>();

        handler = new Handler(Looper.getMainLooper());

		this.listener = listener;
		this.provider = provider;
	}
	/**
	 * Shared by all instances and only ever set to true: once any response is accepted, later
	 * empty pages no longer trigger onEmptyResponse.
	 */
	private static volatile boolean succeededOnce = false;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Response doInBackground(String... params) {

        // reset ignore flag
        ignoreResponse=false;

		long t1 = System.currentTimeMillis();

		Response response = new Response();

		selectedTopic = params[0];
		// Boolean.parseBoolean makes anything other than a case-insensitive "true", including
		// null, disable the retry check.
		boolean retryOnEmptyResponse = Boolean.parseBoolean(params[1]);

		try {

            String data = execute(provider.provideURL());

            if (TextUtils.isEmpty(data)) {
                LogUtils.LOGD("TASK GetClustersTask got empty response");
                return null;
            }

            // parse data
			LatestNewsResultModel globalNewsResultsList = new Gson().fromJson(data, LatestNewsResultModel.class);

            // A response counts as empty only when retry was requested, nothing has succeeded yet,
            // and the cluster list is present but empty; a missing list is accepted. Example:
            // first run, flag "true", clusters [] gives validResponse false, so onEmptyResponse
            // fires and the result is suppressed.
            boolean validResponse = succeededOnce || !retryOnEmptyResponse ||globalNewsResultsList.clusters == null || !globalNewsResultsList.clusters.isEmpty();
			// if response is not valid then call onEmptyResponse
			if(!validResponse) {
                provider.onEmptyResponse(perspective);
                ignoreResponse = true;
            }else
                succeededOnce = true;

            if (succeededOnce) {

                maxResults = globalNewsResultsList.maxResults;

                if (!globalNewsResultsList.getClusters().isEmpty()) {

                    // Counts clusters as returned by the server, before topic and source filtering
                    // shrink dataList.
                    totalFetched = (globalNewsResultsList.getClusters() == null) ? 0 : globalNewsResultsList.getClusters().size();

                    // build data
                    dataList = getUpdatedClusterList(globalNewsResultsList.getClusters(), context, selectedTopic);

                    // Filter sources
                    filterBlockedSources(dataList, context);

                    CommentsManager cmnntMngr = CommentsManager.getInstance(context);
                    // One id per remaining cluster, taken from its shown item, so comments are
                    // requested in a single batch for exactly the clusters that will be displayed.
                    long[] ids = new long[dataList.size()];
                    for (int i = 0; i < dataList.size(); i++) {

                        RelatedItems showedItem = dataList.get(i).getShowedItem();
                        ids[i] = showedItem.getItemID();

                    }
                    // Request comments for the selected ID
                    cmnntMngr.fetchLatestComments(ids);
                }

                // Save clusters
                ClusterDBAdapter adapter = ClusterDBAdapter.getInstance(context);
                if (dataList.size() > 0)
                    adapter.storeClusters(dataList, selectedTopic);


                // Log loading time
                long timeSpent = System.currentTimeMillis() - t1;
                AnalyticsManager.log("Summary loaded", EventParameter.from("Selected topic", selectedTopic), EventParameter.from("Load time", timeSpent));

                response.data = dataList;
                response.isLazyLoad = isLazyLoad;
                response.language = language;
                response.maxResults = maxResults;
                // Perspective is read from the provider at completion; the constructor's value is
                // used only for onEmptyResponse and logging.
                response.perspective = provider.getCurrentPerspective();
                response.totalItemsFetchedInTask = totalFetched;
                response.selectedTopic = selectedTopic;
                response.totalFilteredItemsFetchedInTask = response.data != null ? response.data.size() : 0;
                return response;
            }

		} catch (Exception e) {
			LogUtils.LOGW("TASK", "Error " + e.getMessage());
		}
		// Reached after a logged exception and when the response was suppressed as empty.
		return null;
	}

	@Override
	protected void onPostExecute(final Response response) {
		super.onPostExecute(response);

		// NOTE: If response.language mismatches the currentLanguage then
		// just ignore it and not add any data into it.
		if(ignoreResponse)
			return;

		// Delivery needs a listener, no cancellation and an unchanged locale language; otherwise
		// neither callback fires.
		if (listener != null && !isCancelled() && language.equals(LocaleManager.getInstance().getCurrentLocale().getLang()))
		{
			// check response and take action
			if (response != null) {
                // onSuccess runs later from the posted Runnable, while onError below runs
                // immediately.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(response);
                    }
                });
			} else {
				listener.onError();
			}
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		LogUtils.LOGD("TASK","Perspective "+perspective+" canceled");
	}


    /**
     * Annotates each cluster in place and returns the clusters outside blocked topics. The topic
     * name comes from the last filedUnder entry, and the read-cluster map supplies read at index 0
     * and read later at index 1, both false when the cluster is absent. Any related item found
     * among the read-later ids marks itself and its cluster as read later. Blocked clusters are
     * still annotated, only left out of the result.
     */
    public static List<Clusters> getUpdatedClusterList(List<Clusters> clusters, Context context, String selectedTopic) {
        HashMap<Long, boolean[]> map = ItemMetaDataDbAdapter.getInstance(context).getReadClusterMap();
        List<Long> items = ItemMetaDataDbAdapter.getInstance(context).getReadLaterItemsIds();
        List<String> blockedTopics = TopicDBAdapter.getInstance(context).getBlockedTopicName();

        List<Clusters> filteredList = new ArrayList<Clusters>();

        // The set is built only when there are clusters; with an empty list the loop never runs,
        // so the null set is never used.
        Set<String> set = clusters.isEmpty() ? null : new HashSet<String>(blockedTopics);

        for (int i = 0; i < clusters.size(); i++) {
            Clusters cluster = clusters.get(i);

            List<Clusters.FileUnder> filedUnder = cluster.getFiledUnder();
            if (filedUnder != null && !filedUnder.isEmpty()) {
                String topic = filedUnder.get(filedUnder.size() - 1).get_1();
                cluster.setTopicName(topic);
            }
            // Check if the
            // cluster is read
            if (map.containsKey(cluster.getClusterID())) {
                cluster.setClusterRead(map.get(cluster.getClusterID())[0]);
                cluster.setReadLater(map.get(cluster.getClusterID())[1]);
            } else {
                cluster.setClusterRead(false);
                cluster.setReadLater(false);
            }

            cluster.setSelectedTopicName(selectedTopic);

            // Filter blocked topics
            if (!ClusterDBAdapter.isClusterBlocked(cluster, set)) {
                // The first related item gets its photo updated, so each kept cluster is expected
                // to have at least one related item.
                RelatedItems relatedItems = cluster.getRelatedItems().get(0);
                relatedItems.updatePhoto();
                filteredList.add(cluster);

            }


            for (RelatedItems relatedItem : cluster.getRelatedItems()) {

                // check each related
                // item is read later
                if (items.contains(relatedItem.getItemID())) {
                    relatedItem.setReadLater(true);
                    cluster.setReadLater(true);
                }
            }

        }

        return filteredList;
    }

    /**
     * Applies the source names returned by SourceDBAdapter.getAllSourcesNames to every cluster in
     * place, then removes clusters left with no filtered related items; the list must support
     * Iterator.remove.
     */
    public static void filterBlockedSources(List<Clusters> clusters, Context context) {
        // Filter sources
        Set<String> blockedSources = new HashSet<String>(SourceDBAdapter
                .getInstance(context).getAllSourcesNames());


        Iterator<Clusters> iterator = clusters.iterator();

        while (iterator.hasNext()) {
            Clusters cluster = iterator.next();

            cluster.filterBlockedSources(blockedSources);

            // Filter out empty clusters
            if (cluster.getRelatedItemsFiltered().isEmpty()) {
                iterator.remove();
            }
        }

    }
}
