/*
 * Lists the stories or videos of one cluster, with one adapter row for each related item. onCreate
 * takes the cluster id, the related item id and the video flag from the intent or the saved state.
 * It then registers a local broadcast receiver, sets up the list and calls fillAdapter. Articles
 * come from the local database when its copy looks complete and otherwise from a background
 * GetSingleClusterTask. Videos always come from the database. showClusters builds the rows, and
 * when sources were filtered out it adds a footer whose tap reloads the list without the filter.
 * onDestroy unregisters the receiver and cancels any running fetch.
 */
package com.elnovik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.tasks.GetSingleClusterTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.DividerItemDecoration;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.elnovik.viewadapters.v2.VerticalSpaceItemDecoration;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.elnovik.utilities.LogUtils.LOGI;

public class CoverageVideoFeedActivity extends ActionBarFragmentActivity implements SummaryViewAdapter.SummaryClickListener{

    private RecyclerView mRecyclerView;
	private int listMode;
	/**
	 * Source names from SourceDBAdapter; showClusters filters the cluster against them unless
	 * skipFilter is set.
	 */
	private Set<String> blockedSources;
	private SummaryViewAdapter mAdapter;
	private RecyclerView.ItemDecoration spaceDecoration;
    private RecyclerView.ItemDecoration dividerDecoration;
	private boolean isVideo;
	private int clusterId;
	private long itemId;
	/**
	 * Set only when the local copy is judged incomplete; onDestroy cancels it if it is set.
	 */
	private GetSingleClusterTask task;
    /**
     * Inflated once in onCreate and reused: initFooter refills its texts and showClusters attaches
     * it as the adapter's loading-completed view.
     */
    private View footer;
    private PopupWindow popup;
	private String TAG = CoverageVideoFeedActivity.class.getCanonicalName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_list_view);
		listMode = UIUtils.getListMode(this);
		popup = new PopupWindow(this);
		popup.setAnimationStyle(R.style.popupAnimation);
		mRecyclerView = findViewById(R.id.recycler_view);

		// Must be filled before fillAdapter runs, because showClusters reads it.
		blockedSources = new HashSet<>(SourceDBAdapter.getInstance(this).getAllSourcesNames());

		// On first creation getExtras() must not be null. On recreation the values come from the
		// keys written by onSaveInstanceState.
		if (savedInstanceState == null) {
			clusterId = getIntent().getExtras().getInt("bundle_cluster_id");
			itemId = getIntent().getExtras().getLong("bundle_rel_item_id");
			isVideo = getIntent().getExtras().getBoolean("bundle_key_is_video");
			final String actionBarTitle = getString(R.string.more_sources);
			setUpActionBarCoverge(actionBarTitle);
		} else {
			clusterId = savedInstanceState.getInt("bundle_cluster_id");
			isVideo = savedInstanceState.getBoolean("bundle_key_is_video");
			itemId = savedInstanceState.getLong("bundle_rel_item_id");
		}

		// Paired with the unregisterReceiver call in onDestroy.
		LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter("event_topics_changed");
		filter.addAction("event_font");
		filter.addAction("EVENT_READ_ITEM_CHANGED");
		filter.addAction("EVENT_ITEM_TAGGED");
		mgr.registerReceiver(mMessageReceiver, filter);

		int spaceInDp = CommonUtilities.getSizeInDp(this, 16);
		spaceDecoration = new VerticalSpaceItemDecoration(spaceInDp);
		dividerDecoration = new DividerItemDecoration(this);

        // List mode 0 gets 16 units of vertical space between rows, and any other mode gets a
        // divider. Each branch also removes the other decoration.
        if (UIUtils.getListMode(this) == 0) {
            mRecyclerView.addItemDecoration(spaceDecoration);
            mRecyclerView.removeItemDecoration(dividerDecoration);
        }
        else {
            mRecyclerView.removeItemDecoration(spaceDecoration);
            mRecyclerView.addItemDecoration(dividerDecoration);
        }
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

		// Starts empty; rows only arrive through showClusters.
		mAdapter = new SummaryViewAdapter(this, null, this, null, 1);
		mRecyclerView.setAdapter(mAdapter);

		LayoutInflater inflater = LayoutInflater.from(this);
		// Passing the recycler view as parent with attachToRoot false gives the footer its layout
		// params without adding it to the list.
		footer = inflater.inflate(R.layout.list_footer_blocked_sources, mRecyclerView, false);

		((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

		// Must stay last, because showClusters uses mAdapter, footer and blockedSources, which are
		// set above.
		fillAdapter();
	}

	private void fillAdapter() {
		if (isVideo) {
			queryVideos();
		} else {
			queryArticles(false);
		}
	}

	/**
	 * skipFilter is true only when called from showAllStories, so the blocked-source filter is
	 * turned off.
	 */
	private void queryArticles(boolean skipFilter) {
		Clusters loadedCluster = ClusterDBAdapter.getInstance(this).getClustersWithId(clusterId);
		Clusters extendedCluster = new Clusters();
		extendedCluster.setId(loadedCluster.getId());
		extendedCluster.setClusterId(loadedCluster.clusterID);
		extendedCluster.relatedItem = loadedCluster.relatedItem;
		extendedCluster.isClusterRead = loadedCluster.isClusterRead;
		extendedCluster.maxItemsCount = loadedCluster.maxItemsCount;
		extendedCluster.isReadLater = loadedCluster.isReadLater;
		LOGI(TAG, "Querying for cluster with id " + clusterId);
		// The local copy counts as complete when it holds at least maxItemsCount minus the blocked
		// count. For example, with maxItemsCount 10 and a blocked count of 2, eight items are
		// shown at once and seven trigger a fetch. An empty list always triggers a fetch.
		if (extendedCluster.getRelatedItems().size() >= extendedCluster.maxItemsCount - extendedCluster.getBlockedSourcesCount() && !extendedCluster.getRelatedItems().isEmpty()) {
			showClusters(extendedCluster, skipFilter);
		} else {
			// Local copy is incomplete, load the whole cluster
			GetSingleClusterTask.GetSingleClusterTaskListener mListener = new GetSingleClusterTask.GetSingleClusterTaskListener() {
				@Override
				public void onSuccess(Clusters cluster) {
					// The result can arrive after the activity is gone, so views are touched only
					// while it is alive.
					if (CommonUtilities.isActivityDestroyed(CoverageVideoFeedActivity.this)) return;
					showClusters(cluster, skipFilter);
				}

				@Override
				public void onError() {
					Snackbar.make(mRecyclerView, R.string.unknown_error, Snackbar.LENGTH_LONG).show();
				}
			};
			task = new GetSingleClusterTask(mListener, this, false);
			// Runs on the thread pool and takes the related item id, not the cluster id.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itemId);
		}
	}

	/**
	 * Appends one Clusters row per kept item. Each row shares the same item list and differs only
	 * in setItemToShow. For example, five articles with two from blocked sources give three rows
	 * plus the footer.
	 */
	public void showClusters(Clusters cluster, boolean skipFilter) {
		boolean hasBlockedSources = false;
		// Shadows the field with the id of the cluster that was passed in.
		int clusterId = cluster.getId();
		boolean isClusterRead = cluster.isClusterRead;
		long subjectClusterID = cluster.getClusterID();
		List<RelatedItems> relatedItems;

		if (!skipFilter) {
			hasBlockedSources = cluster.filterBlockedSources(blockedSources);
			relatedItems = cluster.getRelatedItemsFiltered();
		} else {
			relatedItems = cluster.getRelatedItems();
		}

		ArrayList<Clusters> clusters = new ArrayList<>();
		for (RelatedItems r : relatedItems) {
			// In video mode, an item whose duration is 0 is skipped and gets no row.
			if (isVideo && r.durationSeconds == 0) {
				continue;
			}
			Clusters c = new Clusters();
			c.setId(clusterId);
			c.setClusterId(subjectClusterID);
			c.setClusterRead(isClusterRead);
			c.setRelatedItems(relatedItems);
			c.setItemToShow(r.itemID);
			clusters.add(c);
		}

		mAdapter.addClusters(clusters);

		// The footer is shown only for articles and only on the filtered pass, so it never comes
		// back after showAllStories.
		if (hasBlockedSources && !skipFilter) {
			if (!isVideo) {
				initFooter(cluster);
				mAdapter.setLoadingCompletedView(footer);
				mAdapter.onLoadingStateChanged(2);
			}
		}

	}

	/**
	 * The click listener is set again on each call. A count of exactly 1 uses the singular
	 * strings, and any other count goes into the formatted plural text.
	 */
	private void initFooter(Clusters cluster) {
		TextView top = ((TextView) footer.findViewById(R.id.top));
		TextView middle = ((TextView) footer.findViewById(R.id.middle));

		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAllStories();
			}
		});

		if (cluster.getBlockedSourcesCount() == 1) {
			top.setText(getString(R.string.blocked_footer_top_text_single));
			middle.setText(getString(R.string.blocked_footer_tap_here_single));
		} else {
			top.setText(getString(R.string.blocked_footer_top_text, cluster.getBlockedSourcesCount()));
			middle.setText(getString(R.string.blocked_footer_tap_here));
		}
	}

	/**
	 * Clears the rows and the footer first, because showClusters only appends and would otherwise
	 * add the unfiltered rows after the filtered ones.
	 */
	private void showAllStories() {
		mAdapter.clear();
		mAdapter.setLoadingCompletedView(null);
		queryArticles(true);
	}

	/**
	 * Videos never trigger a network fetch and are always filtered.
	 */
	private void queryVideos() {
		ClusterDBAdapter dbAdapter = ClusterDBAdapter.getInstance(this);
		Clusters cluster = dbAdapter.getClustersWithId(clusterId);

		showClusters(cluster, false);
	}

	@Override
	public void changeFont(boolean increase) {
		Intent in = new Intent("event_font");
		in.putExtra("font_increase", increase);
		String fontKey = "font_size";
		if (SharedPreference.readInteger("list_mode", 0) == 1) {
			fontKey = "font_size_collapsed";
		}
		int fontState = SharedPreference.readInteger(fontKey, 0);
		if ((!increase || fontState <= 1) && (increase || fontState >= -1)) {
			int newState = increase ? (fontState + 1) : (fontState - 1);
			SharedPreference.writeInteger(fontKey, newState);
			LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
			mgr.sendBroadcast(in);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreference.initializeSourceHitCount();
		// Read state can change while another screen is in front, so it is reloaded on every
		// resume.
		updateReadItems();

		String actionBarTitle = getString(R.string.more_sources);
		if (isVideo) {
			actionBarTitle = getString(R.string.videos);
		}
		// The title depends on isVideo, so it is set here even when onCreate has already set one.
		setUpActionBarCoverge(actionBarTitle);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The fetch is left running while the screen is stopped and is cancelled in onDestroy.
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// These keys must match the ones onCreate reads when savedInstanceState is not null.
		savedInstanceState.putInt("bundle_cluster_id", clusterId);
		savedInstanceState.putBoolean("bundle_key_is_video", isVideo);
		savedInstanceState.putLong("bundle_rel_item_id", itemId);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		clusterId = savedInstanceState.getInt("bundle_cluster_id");
		isVideo = savedInstanceState.getBoolean("bundle_key_is_video");
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_font_size, menu);
		return true;
	}

	/**
	 * Returns true for every item, including ids it does not handle.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		if (i == android.R.id.home) {
			onBackPressed();
		}
		if (i == R.id.actionFontSize) {
			if (popup.isShowing()) {
				popup.dismiss();
			} else {
				showPopupWindow();
			}
		}
		return true;
	}

	@Override
	public void onRelatedItemClicked(RelatedItems relatedItem, Clusters singleClusterId) {
		CommonUtilities.onRelatedItemClicked(this, relatedItem, singleClusterId, getItemViewsIds(), mAdapter.isShowingCluster());
	}

	@Override
	public void onRelatedItemLongClickListener(RelatedItems relatedItem, Clusters singleClusterId) {
	}

	@Override public void onLatestCommentClick(RelatedItems item, long commentId) {
		CommonUtilities.startItemViewActivity(this, item, commentId, getItemViewsIds(), mAdapter.isShowingCluster());
	}

	/**
	 * Only row 0 is read, because every row holds the same related item list, and the adapter must
	 * have at least one row. Video items are dropped, so A(article), V(video), B(article) gives
	 * [A, B].
	 */
	public long[] getItemViewsIds() {
		List<Long> items = new ArrayList();
		for (int i = 0; i < 1; i++) {
			List<RelatedItems> relatedItemsList = mAdapter.getClusters().get(i).getRelatedItems();
			for (int j = 0; j < relatedItemsList.size(); j++) {
				if (!relatedItemsList.get(j).isVideo())
					items.add(relatedItemsList.get(j).getItemID());
			}
		}
		long[] result = new long[items.size()];
		int i = 0;
		for (long l : items) {
			result[i] = l;
			i++;
		}
		return result;
	}

	/**
	 * Cancelling with true interrupts the background fetch if it is still running.
	 */
	@Override public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		if (task != null) {
			task.cancel(true);
		}
		super.onDestroy();
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			// A font change only redraws the rows; the new step was already saved by changeFont.
			if (intent.getAction().equals("event_font")) {
				if (mAdapter != null)
					mAdapter.updateFontSize();
			}
			if (intent.getAction().equals("EVENT_READ_ITEM_CHANGED")) {
				List<Long> mReadLaterSet = ItemMetaDataDbAdapter.getInstance(CoverageVideoFeedActivity.this).getReadLaterItemsIds();
				HashMap<Long, boolean[]> mMap = ItemMetaDataDbAdapter.getInstance(CoverageVideoFeedActivity.this).getReadClusterMap();
				if (mAdapter != null)
					mAdapter.updateReadItems(mReadLaterSet, mMap);
			}
			// A read-state change or a tag both reload the read data. All rows are redrawn only if
			// the intent carries an itemID extra, since -1 means it is absent.
			if (intent.getAction().equals("EVENT_READ_ITEM_CHANGED") || intent.getAction().equals("EVENT_ITEM_TAGGED")) {
                LOGI(TAG, "New event : read state changed");
				updateReadItems();
				long itemID = intent.getLongExtra("itemID", -1);
				if (mAdapter != null && itemID != -1)
					mAdapter.notifyItemRangeChanged(0, mAdapter.getItemCount());
			}

		}
	};

	/**
	 * Builds the font popup each time it is opened. Each button is 35 units wide and as tall as
	 * the theme's action bar size minus 16 units. The popup is pinned to the top-right corner, 25
	 * units down.
	 */
	protected void showPopupWindow() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = findViewById(R.id.popupRight);
		View popupView = layoutInflater.inflate(R.layout.font_popup_layout, layout);
		ImageView imgFontMinus = popupView.findViewById(R.id.imgFontMinus);
		ImageView imgFontPlus  = popupView.findViewById(R.id.imgFontPlus);

		TypedArray styledAttributes =  getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
		int buttonHeight = (int) styledAttributes.getDimension(0, 0);
		buttonHeight-=CommonUtilities.getSizeInDp(this, 16);
		styledAttributes.recycle();

		LinearLayout.LayoutParams paramsMinus = new LinearLayout.LayoutParams(CommonUtilities.getSizeInDp(this, 35), buttonHeight);
		LinearLayout.LayoutParams paramsPlus = new LinearLayout.LayoutParams(CommonUtilities.getSizeInDp(this, 35), buttonHeight);
		imgFontMinus.setLayoutParams(paramsMinus);
		imgFontPlus.setLayoutParams(paramsPlus);

		setFontOnClickListeners(popupView);

		popup.setContentView(popupView);
		popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setFocusable(true);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.showAtLocation(popupView, Gravity.TOP | Gravity.RIGHT, 0, CommonUtilities.getSizeInDp(this, 25));
	}

	/**
	 * Does nothing before onCreate has created the adapter.
	 */
	private void updateReadItems() {
		if (mAdapter != null) {
			List<Long> mReadLaterSet = ItemMetaDataDbAdapter.getInstance(this).getReadLaterItemsIds();
			HashMap<Long, boolean[]> mMap = ItemMetaDataDbAdapter.getInstance(this).getReadClusterMap();
			if (mAdapter != null)
				mAdapter.updateReadItems(mReadLaterSet, mMap);
		}
	}
}
