/*
 * Contract for a delegate that claims items through isForViewType, lists the view types it owns,
 * and creates and binds holders for those types.
 */
package com.elnovik.viewadapters.v2;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public interface AdapterDelegate<T> {

	List<Integer> getSupportedViewTypes();
	int getViewType(T item, int position);
	boolean isForViewType(T item, int position);

	RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);
	void onBindViewHolder(T item, int position, RecyclerView.ViewHolder holder);
}
