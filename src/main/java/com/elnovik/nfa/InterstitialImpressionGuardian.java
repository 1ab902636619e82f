package com.elnovik.nfa;

import com.elnovik.utilities.DateTimeUtil;

/**
 * Applies the same 60-second cap as HarifCapLimiter but keeps its own static timestamp. The two
 * limiters never block each other, while all instances of this class share one cap.
 */
public class InterstitialImpressionGuardian implements ICapLimiter {


    private static long lastImpression = 0;
    private static final long IMPRESSION_CAP_LIMIT = 60 * 1000;

    public InterstitialImpressionGuardian() {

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
