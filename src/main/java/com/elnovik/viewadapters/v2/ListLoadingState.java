package com.elnovik.viewadapters.v2;

/**
 * Loading states passed to onLoadingStateChanged: 0 not loading, 1 loading, 2 done.
 */
public interface ListLoadingState {
    int NOT_LOADING = 0;
    int LOADING     = 1;
    int DONE        = 2;
    void onLoadingStateChanged(@ListLoader.LoadingState int state);
}
