/*
 * Extends the base adapter with native-ad placement, leaving the actual work to an
 * AdAdapterDelegate that operates on the shared models list. Because init creates that delegate,
 * it must be called before any ad method runs with models present. Any call that changes the list
 * sets adPositionsChanged. fillAds clears the flag, then asks the delegate to place ads for each
 * consumer. On top of this, the adapter reports one impression opportunity each time an ad row
 * attaches at a new position.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.utilities.Predicate;
import com.elnovik.viewadapters.v2.ads.AdAdapterDelegate;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.recyclermodels.NativeAdModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

public class AdsAdapter extends BaseRecyclerViewAdapter implements AdAdapterV2 {

	private final List<AdConsumerV2> adConsumers;
	private AdAdapterDelegate adAdapterDelegate;
	/**
	 * True after the list was replaced, extended or shrunk, until the next fillAds runs.
	 */
	private boolean adPositionsChanged;
	private int lastAdPosition = -1;

	public AdsAdapter(Context context, List<AdConsumerV2> consumers) {
		super(context);
		this.adConsumers = consumers;
		// A diff from setModels or addModels arrives here as insert and remove events, which
		// trigger the refill. Because fillAds clears the flag before placing ads, any inserts or
		// removals the placement itself causes do not start another refill.
		registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onItemRangeInserted(int positionStart, int itemCount) {
				if (adPositionsChanged)
					fillAds();
			}

			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount) {
				if (adPositionsChanged)
					fillAds();
			}
		});
	}

	public void init() {
		adAdapterDelegate = new AdAdapterDelegate(this);
	}

	@Override
	public void onAdConsumed(List<NativeAd> nativeAds) {
		adAdapterDelegate.onAdConsumed(nativeAds, models);
	}

	@Override
	public List<RecyclerViewModel> getAdModels(int adType) {
		return adAdapterDelegate.getAdModels(adType, models);
	}

	@Override
	public void fillAds() {
		// With no consumers, the method returns before the flag is cleared, so it stays set.
		if (adConsumers == null || adConsumers.isEmpty()) {
			return;
		}
		adPositionsChanged = false;
		for (AdConsumerV2 adConsumer : getConsumers()) {
			// An empty list has nothing to place ads around, so each consumer is skipped.
			if (models.isEmpty()) {
				continue;
			}
			adAdapterDelegate.fillAds(context, adConsumer, models);
		}
	}

	@Override
	public void fillConsumer(AdConsumerV2 adConsumer) {
		if (models.isEmpty()) {
			return;
		}
		// Single-consumer refill, for example for one consumer that has become ready; it leaves
		// the flag untouched.
		if (adConsumer == null) {
			return;
		}
		adAdapterDelegate.fillAds(context, adConsumer, models);
	}

	@Override
	public List<AdConsumerV2> getConsumers() {
		return adConsumers;
	}

	@Override
	public void setModels(List<RecyclerViewModel> models) {
		adPositionsChanged = true;
		super.setModels(models);
	}

	@Override
	public boolean removeEntries(Predicate<RecyclerViewModel> predicate) {
		// Ads are repositioned only if something was actually removed, once the whole removal is
		// done, so the refill never swaps the list while rows are still being removed.
		boolean removed = super.removeEntries(predicate);
		if (removed) {
			adPositionsChanged = true;
			fillAds();
		}
		return removed;
	}

	/**
	 * Lets the caller decide whether the insert and remove events of this update should lead to a
	 * refill.
	 */
	public void setModels(List<RecyclerViewModel> models, boolean adPositionsChanged) {
		this.adPositionsChanged = adPositionsChanged;
		super.setModels(models);
	}

	public void addModels(List<RecyclerViewModel> models) {
		adPositionsChanged = true;
		super.addModels(models);
	}

	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		int position = holder.getAdapterPosition();
		if (position == -1) {
			return;
		}
		RecyclerViewModel recyclerViewModel = models.get(position);
		if (recyclerViewModel instanceof NativeAdModel) {
			// Only the last reported position is remembered. Example: an ad attaching at 5 reports
			// and stores 5; reattaching at 5 does not report; an ad at 12 reports; going back to 5
			// reports again.
			if (lastAdPosition != position) {
				// With no active consumer, nothing is reported and lastAdPosition keeps its value,
				// so a later attach at the same position can still report.
				if (hasActiveConsumer()) {
					((NativeAdModel) recyclerViewModel).getModel().reportImpressionOpportunityEvent();
					lastAdPosition = position;
				}
			}
		}
	}

	private boolean hasActiveConsumer() {
		// Returns true as soon as any consumer is active.
		for (AdConsumerV2 consumer : getConsumers()) {
			if (consumer.isActive())
				return true;
		}
		return false;
	}
}
