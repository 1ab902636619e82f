package com.elnovik.utilities;

import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;

/**
 * Subscribes to a fire-and-forget Completable and only logs how it ended, under the given name.
 */
public class LogCompletableSubscriber implements CompletableObserver {
    private static final String TAG = LogCompletableSubscriber.class.getSimpleName();
    private final String name;

    public LogCompletableSubscriber(String name) {
        this.name = name;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onComplete() {
        LogUtils.LOGIP(TAG, "%s completed", name);
    }

    @Override
    public void onError(Throwable e) {
        LogUtils.LOGIP(TAG, "%s failed: %s", name, e.getMessage());
    }
}
