/*
 * Downloads one cluster by the id given as the first execute parameter and merges the locally
 * stored read and read-later state into it. It then writes the cluster to the cluster database and
 * returns it with blocked sources filtered. An empty body, or any exception along the way, gives a
 * null result, which the listener receives as onError unless the task was cancelled.
 */
package com.elnovik.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.elnovik.R;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.CommonUtilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class GetSingleClusterTask extends RetryNetworkTask<Long, Void, Clusters> {
	private final GetSingleClusterTaskListener listener;

	private Context mContext;
	private final boolean fromNotification;

	public GetSingleClusterTask(GetSingleClusterTaskListener listener, Context context, boolean fromNotification) {
		super(context);
		this.listener = listener;
		mContext = context;
		this.fromNotification = fromNotification;
	}

	@Override
	protected Clusters doInBackground(Long... params) {

		// request the single cluster from the URL
		try {
			final String singleClusterURL = LocaleManager.getInstance().getSingleClusterURL(params[0]);
			// When opened from a notification, a "t" parameter holding the current time in
			// milliseconds is appended, so repeated requests for one cluster differ in URL.
			String jsonData = execute(fromNotification
				? CommonUtilities.addURLParameter(singleClusterURL, "t", String.valueOf(System.currentTimeMillis()))
				: singleClusterURL);

			if (!TextUtils.isEmpty(jsonData)) {
				Gson gson = new Gson();
				Clusters cluster = gson.fromJson(jsonData, Clusters.class);

				// Each map value holds two flags: index 0 is read and index 1 is read-later.
				HashMap<Long, boolean[]> readClusterMap = ItemMetaDataDbAdapter.getInstance(mContext).getReadClusterMap();
				List<Long> readLaterIds = ItemMetaDataDbAdapter.getInstance(mContext).getReadLaterItemsIds();

				if (readClusterMap.containsKey(cluster.getClusterID())) {
					// apply the stored read and read-later flags
					cluster.setClusterRead(readClusterMap.get(cluster.getClusterID())[0]);
					cluster.setReadLater(readClusterMap.get(cluster.getClusterID())[1]);
				} else {
					cluster.setClusterRead(false);
					cluster.setReadLater(false);
				}

				// set the read later
				for (RelatedItems item : cluster.getRelatedItems()) {
					if (readLaterIds.contains(item.getItemID())) {
						item.setReadLater(true);
						cluster.setReadLater(true);
					}
				}

				//store the single cluster contents into the database
				ClusterDBAdapter.getInstance(mContext).storeClusters(Collections.singletonList(cluster), mContext.getString(R.string.all_news));
				ClusterDBAdapter.getInstance(mContext).refreshCluster(cluster);
				// Every source name from the source database is passed in; what counts as blocked
				// is decided inside Clusters.filterBlockedSources.
				cluster.filterBlockedSources(new HashSet<>(SourceDBAdapter.getInstance(mContext).getAllSourcesNames()));

				return cluster;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

    @Override
    protected void onPostExecute(Clusters cluster) {
        super.onPostExecute(cluster);
	    if (listener != null && !isCancelled()) {
            if (cluster == null) {
                listener.onError();
            } else {
                listener.onSuccess(cluster);
            }
        }
    }

	public interface GetSingleClusterTaskListener {
		void onSuccess(Clusters result);

		void onError();
	}
}
