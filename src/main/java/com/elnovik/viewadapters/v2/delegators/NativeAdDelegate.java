/*
 * Adapter delegate for native ad items: it claims only ads that have finished loading, takes the
 * view type from the assigned ad's provider, hands holder creation to NativeAdCarrier and leaves
 * binding to the item itself.
 */
package com.elnovik.viewadapters.v2.delegators;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.utilities.Constants;
import com.elnovik.viewadapters.v2.AdapterDelegate;
import com.elnovik.viewadapters.v2.ads.NativeAdCarrier;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;

import java.util.List;

public class NativeAdDelegate implements AdapterDelegate {
	private final LayoutInflater infalter;
	private final List<Integer> viewTypes;
	private final Context context;

	public NativeAdDelegate(Context context) {
		this.context = context;
		infalter = LayoutInflater.from(context);

		// Native ad view types handled by this delegate
		viewTypes = Constants.adViewTypes;
	}

	@Override
	public boolean isForViewType(Object item, int position) {
		// Unloaded ads are not drawn by this delegate, so they never reach getViewType, which
		// dereferences the assigned ad and its provider.
		return (item instanceof NativeAdItem && ((NativeAdItem) item).isLoaded());
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return NativeAdCarrier.createViewHolder(infalter, viewGroup, viewType);
	}

	@Override
	public void onBindViewHolder(Object item, int position, RecyclerView.ViewHolder viewHolder) {
		((NativeAdItem) item).bindView(viewHolder, position);
	}

	@Override
	public int getViewType(Object item, int position) {
		// Items whose ads come from the same provider share a view type and so can reuse each
		// other's holders.
		return ((NativeAdItem) item).getAssignedAd().getProvider().getItemViewType();
	}

	@Override
	public List<Integer> getSupportedViewTypes() {
		return viewTypes;
	}
}
