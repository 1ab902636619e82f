/*
 * Value pair for frequency capping: a number of allowed times within a window of frequencyInHours
 * hours. CapLimiter reads both values.
 */
package com.elnovik.nfa;

public class CapLimit {
    /** times of request */
    private int times;
    /** frequency in hours */
    private int frequencyInHours;

    /**
     * The hours come first, then the times, so new CapLimit(1, 1) means once per hour.
     */
    public CapLimit(int frequencyInHours, int times) {
        this.frequencyInHours = frequencyInHours;
        this.times = times;
    }

    public void setFrequencyInHours(int hours) {
        this.frequencyInHours = hours;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public int getTimes() {
        return times;
    }

    public int getFrequencyInHours() {
        return frequencyInHours;
    }
}
