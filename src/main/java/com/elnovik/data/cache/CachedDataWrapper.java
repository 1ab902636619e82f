/*
 * Pairs a value with a CachePolicy and restarts the policy each time data is set; the one-argument
 * constructor uses a ten-minute BasicCachePolicy.
 */
package com.elnovik.data.cache;

import java.util.concurrent.TimeUnit;

public class CachedDataWrapper<T> {

    T data;
    CachePolicy policy;

    public CachedDataWrapper(T data, CachePolicy policy) {
        this.data = data;
        this.policy = policy;
        // New data starts out fresh.
        policy.update();
    }

    public CachedDataWrapper(T data) {
        this(data, new BasicCachePolicy(TimeUnit.MINUTES.toMillis(10)));
    }

    public boolean isExpired() {
        return policy.isExpired();
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        policy.update();
    }
}
