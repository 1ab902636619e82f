/*
 * Time-based policy: update() stamps the current time, and isExpired() is true once at least
 * validDuration milliseconds have passed since that stamp.
 */
package com.elnovik.data.cache;

import com.elnovik.utilities.DateTimeUtil;

public class BasicCachePolicy implements CachePolicy {

    private long lastUpdate;
    private long validDuration;

    public BasicCachePolicy(long millis) {
        this.validDuration = millis;
    }

    public void update() {
        this.lastUpdate = System.currentTimeMillis();
    }

    public boolean isExpired() {
        return DateTimeUtil.millisSince(lastUpdate) >= validDuration;
    }

}
