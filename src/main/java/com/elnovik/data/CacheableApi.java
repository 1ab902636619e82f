/*
 * Fetches a T by first trying a synchronous memory lookup and then a network Observable whose
 * items get cached. Subclasses supply the three hooks, and empty is the sentinel meaning "nothing
 * cached".
 */
package com.elnovik.data;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public abstract class CacheableApi<T, R extends ApiRequest> {

    protected final Context context;

    final T empty;

    public CacheableApi(Context context, T empty) {
        this.context = context;
        this.empty = empty;
    }

    /**
     * Network is subscribed only if memory completes without an item, and firstOrError fails with
     * NoSuchElementException if neither source emits.
     */
    public Single<T> get(R request) {
        return Observable.concat(
                memory(request),
                network(request))
                .firstOrError();
    }

    /**
     * Subscribes to both sources at once, so a cached value and network values can all arrive.
     */
    public Observable<T> getAsMerge(R request) {
        return Observable.merge(memory(request), network(request));
    }

    protected abstract void cache(final T data, R request);

    protected abstract T getFromCache(final R req);

    protected abstract Observable<T> getFromNetwork(R req);

    protected Observable<T> memory(final R req) {
        // A null from getFromCache becomes empty because RxJava 2 rejects null values, and the
        // filter below then turns empty into a completion with no item.
        return Observable.fromCallable(() -> {
                    if (req.forceNetwork) {
                        return empty;
                    }

                    T cachedEntry = getFromCache(req);
                    return cachedEntry != null ? cachedEntry : empty;
                })
                .filter(entry -> !empty.equals(entry));
    }

    protected Observable<T> network(final R request) {
        // Each item is cached on the io thread before it moves to the main thread.
        return getFromNetwork(request)
                .subscribeOn(Schedulers.io())
                .doOnNext(data -> cache(data, request))
                .observeOn(AndroidSchedulers.mainThread());
    }
}
