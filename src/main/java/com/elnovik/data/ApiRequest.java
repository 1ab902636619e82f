/*
 * Base request with cache-bypass flags: forceNetwork makes CacheableApi skip its memory lookup,
 * and each subclass supplies key().
 */
package com.elnovik.data;

public abstract class ApiRequest {
    public boolean forceCache;
    public boolean forceNetwork;
    public boolean isConfigChange;

    public ApiRequest(boolean forceNetwork, boolean isConfigChange) {
        this.forceNetwork = forceNetwork;
        this.isConfigChange = isConfigChange;
    }
    public ApiRequest() { }

    public ApiRequest(boolean forceNetwork) {
        this(forceNetwork, false);
    }

    public abstract String key();
}
