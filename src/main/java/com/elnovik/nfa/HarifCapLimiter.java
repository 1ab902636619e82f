/*
 * Blocks impressions for 60 seconds after the last one is recorded. The timestamp is static, so
 * all instances share one cap.
 */
package com.elnovik.nfa;

import com.elnovik.utilities.DateTimeUtil;

public class HarifCapLimiter implements ICapLimiter {
    static long lastImpression=0;
    private static final long IMPRESSION_CAP_LIMIT = 60 * 1000;

    public HarifCapLimiter() {

    }

    @Override
    public boolean hasReachedCap() {
        return DateTimeUtil.millisSince(lastImpression) < IMPRESSION_CAP_LIMIT;
    }

    @Override
    public void recordImpression() {
        lastImpression = System.currentTimeMillis();
    }

}
