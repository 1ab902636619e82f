/*
 * Provides a catch-all delegate: it claims every item, shows each one as an empty plain View and
 * binds nothing, all under the single view type VIEW_TYPE_EMPTY.
 */
package com.elnovik.viewadapters.v2.delegators;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.viewadapters.v2.AdapterDelegate;

import java.util.Collections;
import java.util.List;

public class FallbackAdapterDelegate<T> implements AdapterDelegate<T> {
    public static final int VIEW_TYPE_EMPTY = -1;

    private final Context context;
    private List<Integer> viewTypes;

    public FallbackAdapterDelegate(Context context) {
        this.context = context;
        viewTypes = Collections.singletonList(VIEW_TYPE_EMPTY);

    }

    /**
     * Returns true for every item and position, so it matches anything it is asked about.
     */
    @Override
    public boolean isForViewType(T item, int position) {
        return true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Ignores viewType and builds a new blank View with the stored context.
        return new FallbackViewHolder(new View(context));
    }

    @Override
    public void onBindViewHolder(T item, int position, RecyclerView.ViewHolder holder) {
        // There is nothing to bind, so the row stays empty.
        return;
    }

    @Override
    public int getViewType(T item, int position) {
        // Returns VIEW_TYPE_EMPTY (-1), the only view type listed as supported.
        return VIEW_TYPE_EMPTY;
    }

    @Override
    public List<Integer> getSupportedViewTypes() {
        return viewTypes;
    }

    public class FallbackViewHolder extends RecyclerView.ViewHolder {

        public FallbackViewHolder(View itemView) {
            super(itemView);

        }
    }
}
