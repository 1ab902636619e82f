/*
 * Contract for an impression cap: check hasReachedCap before showing, and call recordImpression
 * after showing.
 */
package com.elnovik.nfa;

public interface ICapLimiter {
    boolean hasReachedCap();

    void recordImpression();
}
