/*
 * Lets Glide's ListPreloader, which is built for list-view scrolling, drive image preloading from
 * a RecyclerView. Each onScrolled call is passed to a RecyclerToListViewScrollListener that wraps
 * the preloader. maxPreload is how many items ahead it loads. Only scroll movement is forwarded,
 * not scroll-state changes.
 */
package com.elnovik.viewadapters.v2;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.integration.recyclerview.RecyclerToListViewScrollListener;

public final class RecyclerViewPreloader<T> extends RecyclerView.OnScrollListener {
    private final RecyclerToListViewScrollListener recyclerScrollListener;

    public RecyclerViewPreloader(ListPreloader.PreloadModelProvider<T> modelProvider,
                                 ListPreloader.PreloadSizeProvider<T> sizeProvider,
                                 int maxPreload) {
        ListPreloader<T> preloader = new ListPreloader<>(modelProvider, sizeProvider, maxPreload);
        recyclerScrollListener = new RecyclerToListViewScrollListener(preloader);
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        recyclerScrollListener.onScrolled(view, dx, dy);
    }
}
