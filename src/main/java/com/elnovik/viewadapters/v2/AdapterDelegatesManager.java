/*
 * Routes adapter calls to the delegates added so far, in the order they were added. The first
 * delegate that matches wins. Items no delegate claims get view type -1. View types no delegate
 * supports are created by a FallbackAdapterDelegate, and that same fallback binds every
 * FallbackViewHolder.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.viewadapters.v2.delegators.FallbackAdapterDelegate;

import java.util.ArrayList;
import java.util.List;

public class AdapterDelegatesManager<T> {

	private int lastAdPosition = -1;
	private List<AdapterDelegate<T>> delegates;
	private AdapterDelegate<T> fallbackAdapterDelegate;

	public AdapterDelegatesManager(Context context) {
		delegates = new ArrayList<>();
		fallbackAdapterDelegate = new FallbackAdapterDelegate<>(context);
	}

	/**
	 * Returns the manager so that additions can be chained.
	 */
	public AdapterDelegatesManager addDelegate(AdapterDelegate<T> delegate) {
		delegates.add(delegate);
		return this;
	}

	public int getItemViewType(T item, int position) {
		for (AdapterDelegate<T> delegate : delegates) {
			if (delegate.isForViewType(item, position)) {
				return delegate.getViewType(item, position);
			}
		}
		// -1 marks an item no delegate claims; onCreateViewHolder then sends it to the fallback
		// delegate.
		return -1;
	}

	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		AdapterDelegate<T> delegate = getDelegate(viewType);
		return delegate.onCreateViewHolder(parent, viewType);
	}

	private AdapterDelegate<T> getDelegate(int viewType) {
		for (AdapterDelegate<T> delegate : delegates) {
			if (delegate.getSupportedViewTypes().contains(viewType)) {
				return delegate;
			}
		}
		// Unsupported view types, including -1, get a holder from the fallback delegate.
		return fallbackAdapterDelegate;
	}

	public void onBindViewHolder(T item, int position, RecyclerView.ViewHolder holder) {
		// Fallback holders are checked first, because a regular delegate that claims the item
		// could not bind a holder it did not create.
		if (holder instanceof FallbackAdapterDelegate.FallbackViewHolder) {
			fallbackAdapterDelegate.onBindViewHolder(item, position, holder);
			return;
		}

		for (AdapterDelegate<T> delegate : delegates) {
			if (delegate.isForViewType(item, position)) {
				delegate.onBindViewHolder(item, position, holder);
				// Only the first matching delegate binds the item; later matches are skipped.
				break;
			}
		}
	}

}
