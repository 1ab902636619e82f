/*
 * Callback for list loading progress, with the three states as int constants and a source-only
 * IntDef so lint checks that onLoadingStateChanged receives one of them.
 */
package com.elnovik.viewadapters.v2;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface ListLoadingState {
    int NOT_LOADING = 0;
    int LOADING     = 1;
    int DONE        = 2;
    @IntDef({NOT_LOADING, LOADING, DONE})
    @Retention(RetentionPolicy.SOURCE)
    @interface LoadingState {}

    void onLoadingStateChanged(@LoadingState int state);
}
