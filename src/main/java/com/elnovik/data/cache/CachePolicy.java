/*
 * Freshness rule: update() marks data refreshed, and isExpired() reports staleness.
 */
package com.elnovik.data.cache;

public interface CachePolicy {
    public boolean isExpired();
    public void update();
}
