/*
 * Keeps a per-screen set of grow items, at most one per type, and splices them into a feed list
 * for a RecyclerView adapter that dispatches by delegate. Callers register items with addGrowItem,
 * which also renumbers flexible feed positions. fillGrowItems then strips any GrowItem already in
 * the list and reinserts the registered ones at their positions. At display time isForViewType
 * filters out items that can't be shown, getViewType asks the item for a type based on the current
 * list mode, and onCreateViewHolder maps that type to a layout and holder class.
 */
package com.elnovik.viewadapters.v2.delegators;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.grow.GPlusItem;
import com.elnovik.grow.GrowItem;
import com.elnovik.grow.GrowManager;
import com.elnovik.grow.RateUsItem;
import com.elnovik.grow.massiveinvite.MassiveInviteProgress;
import com.elnovik.grow.massiveinvite.MassiveInvitePromoter;
import com.elnovik.grow.userprofile.infeeds.InFeedItem;
import com.elnovik.grow.userprofile.infeeds.ReadingStreakInFeed;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.AdapterDelegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class GrowItemDelegate implements AdapterDelegate {
	/**
	 * Registered items in insertion order; this order decides both the flexible positions and the
	 * order of insertion into the feed.
	 */
	private final List<GrowItem> addedItems;
	private final LayoutInflater infalter;
	private final List<Integer> viewTypes;
	private final Context context;

	public GrowItemDelegate(Context context) {
		this.context = context;
		addedItems = new ArrayList<>();
		infalter = LayoutInflater.from(context);
		// Grow item view types handled by this delegate
		viewTypes = Arrays.asList(Constants.ViewTypes.GPLUS, Constants.ViewTypes.GPLUS_COLLAPSED,
				Constants.ViewTypes.IN_FEED_GENERAL, Constants.ViewTypes.IN_FEED_GENERAL_READING_STREAK,
				Constants.ViewTypes.MASSIVE_INVITE_PROMOTER, Constants.ViewTypes.MASSIVE_INVITE_PROGRESS);

	}

	@Override
	public boolean isForViewType(Object item, int position) {
		// Items whose canBeShown turns false after registration fall through to other delegates
		// instead of being drawn here.
		return (item instanceof GrowItem && ((GrowItem) item).canBeShown());
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		if (viewType == Constants.ViewTypes.RATE_US) {
			return new RateUsItem.ViewHolder(infalter.inflate(R.layout.grow_item_2_actions, viewGroup, false));

		} else if (viewType == Constants.ViewTypes.RATE_US_COLLAPSED) {

			return new RateUsItem.ViewHolder(infalter.inflate(R.layout.grow_item_2_actions_collapsed, viewGroup, false));

		} else if (viewType == Constants.ViewTypes.GPLUS) {
			return new GPlusItem.ViewHolder(infalter.inflate(R.layout.grow_item_gplus, viewGroup, false));

		} else if (viewType == Constants.ViewTypes.GPLUS_COLLAPSED) {
			return new GPlusItem.ViewHolder(infalter.inflate(R.layout.grow_item_gplus_collapsed, viewGroup, false));

		} else if (viewType == Constants.ViewTypes.MASSIVE_INVITE_PROMOTER) {
			return new MassiveInvitePromoter.ViewHolder(infalter.inflate(R.layout.grow_item_massiveinvite_promoter, viewGroup, false));

		} else if (viewType == Constants.ViewTypes.MASSIVE_INVITE_PROGRESS) {
			return new MassiveInviteProgress.ViewHolder(infalter.inflate(R.layout.grow_item_massive_invite_progress, viewGroup, false));

		} else if (viewType == Constants.ViewTypes.IN_FEED_GENERAL_READING_STREAK) {
			return new ReadingStreakInFeed.ViewHolder(
				infalter.inflate(R.layout.list_infeed_reading_streak, viewGroup, false)
			);

		} else {
			// Any type not matched above, including IN_FEED_GENERAL, gets the general in-feed
			// layout.
			return new InFeedItem.BaseInFeedViewHolder(infalter.inflate(R.layout.list_infeed_general, viewGroup, false));
		}
	}

	@Override
	public void onBindViewHolder(Object item, int position, RecyclerView.ViewHolder viewHolder) {
		((GrowItem) item).onBindViewHolder(context, viewHolder, position);
	}

	@Override
	public int getViewType(Object item, int position) {
		// Read on every call, so a change of list mode yields a different type, such as a
		// collapsed one, on the next layout pass.
		int listMode = UIUtils.getListMode(context);
		return ((GrowItem) item).getViewType(listMode);
	}

	@Override
	public List<Integer> getSupportedViewTypes() {
		return viewTypes;
	}

	/**
	 * Removes only the first registered item of the given type, drops its class from GrowManager
	 * and returns it; returns null when no item of that type is registered.
	 */
	public GrowItem removeItemByType(int type) {
		Iterator<GrowItem> it = addedItems.iterator();

		while (it.hasNext()) {
			GrowItem item = it.next();

			if (item.getType() == type) {
				LogUtils.LOGI("Adapter", " Removing GrowItem " + item);

				// Removing through the iterator avoids a ConcurrentModificationException while
				// walking the list.
				it.remove();
				GrowManager.removeItem(item.getClass());

				return item;
			}
		}

		return null;
	}

	public void addGrowItem(GrowItem item) {
		// Duplicate types are ignored, and an item that can't be shown is never initialised or
		// registered.
		if (!hasGrowItemOfType(item.getType()) && item.canBeShown()) {
			LogUtils.LOGI("Adapter", " Adding GrowItem " + item);
			item.init(context);
			addedItems.add(item);

			// Update the item position for the items that are flexible
			int flexCounter = 1;

			// Flexible items take every fifth slot in registration order: with three items where
			// the first and third are flexible, they get positions 5 and 10 and the second is not
			// renumbered.
			for (GrowItem growItem : addedItems) {
				if (growItem.hasFlexiblePosition()) {
					growItem.setFeedPosition(flexCounter * 5);
					flexCounter++;
				}
			}
		}
	}

	public boolean hasGrowItemOfType(int type) {
		for (GrowItem item : addedItems) {
			if (item.getType() == type) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Running clearPreviousEntries first makes repeated calls leave each registered item in the
	 * list once.
	 */
	public void fillGrowItems(List<Object> data) {
		clearPreviousEntries(data);

		for (GrowItem item : addedItems) {
			// Insert the grow items to the clusters at the mentioned position
			if (item.getFeedPosition() < data.size()) {
				data.add(item.getFeedPosition(), item);
			}
		}
	}

	/**
	 * Removes every GrowItem from the list, whether or not it was registered with this delegate.
	 */
	public void clearPreviousEntries(List<Object> data) {
		Iterator<Object> it = data.iterator();

		while (it.hasNext()) {
				if (it.next() instanceof GrowItem) {
					it.remove();
				}
			}
	}
}
