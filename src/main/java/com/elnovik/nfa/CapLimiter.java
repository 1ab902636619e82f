/*
 * Limits how often an ad unit, or an ad unit on one network, may show, by keeping impression
 * timestamps in shared preferences under a key for each limiter. recordImpression appends the
 * current time, and hasReachedCap compares the count of stored timestamps with the limit's times.
 * Both first prune entries older than the limit's hour window, so the count covers only that
 * window. A null CapLimit means no cap at all.
 */
package com.elnovik.nfa;

import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.util.Iterator;
import java.util.List;

public class CapLimiter implements ICapLimiter {

    private static String TAG = CapLimiter.class.getCanonicalName();
    private CapLimit mCapLimit;
    private String mAdUnit;
    private String mNetworkName;
    private boolean isAdUnitCapLimiter;

    public CapLimiter(String adUnit, String networkName, CapLimit capLimit) {
        this.mNetworkName = networkName;
        this.mAdUnit = adUnit;
        this.mCapLimit = capLimit;
        isAdUnitCapLimiter = false;
    }

    public CapLimiter(Network network) {
        this.mAdUnit = network.getAdUnit();
        this.mNetworkName = network.getNetworkName();
        this.mCapLimit = network.getCapLimit();
        this.isAdUnitCapLimiter = false;
    }

    public CapLimiter(String adUnit, CapLimit capLimit) {
        this.mAdUnit = adUnit;
        this.mCapLimit = capLimit;
        // This form leaves the network name unset, and getKey then uses the ad unit alone.
        this.isAdUnitCapLimiter = true;
    }

    public boolean hasReachedCap() {
        if (mCapLimit == null)
            return false;

        final int adsShownSinceCapFrequency = getAdsShownSinceCapFrequency();

        LogUtils.LOGI(TAG, "ads since cap = " + adsShownSinceCapFrequency);

        // Example: with a limit of 1 per hour and one stamp 30 minutes old, 1 >= 1, so the cap is
        // reached.
        return adsShownSinceCapFrequency >= mCapLimit.getTimes();
    }

    private int getAdsShownSinceCapFrequency() {
        clearOldRecords();

        return SharedPreference.readStringList(getKey()).size();
    }

    public void recordImpression() {
        // clear all data from preference data that is older than frequency
        clearOldRecords();

        LogUtils.LOGI(TAG, "Recording imp for " + getKey());

        // record new value;
        final long now = System.currentTimeMillis();
        // When a limit is set, this read follows pruning, so only in-window stamps are kept
        // alongside the new one.
        final List<String> lastRecord = SharedPreference.readStringList(getKey());
        lastRecord.add(String.valueOf(now));

        SharedPreference.writeStringList(getKey(), lastRecord);
    }

    private String getKey() {
        // Example: unit "u" on network "n" gives the key "u;n".
        return isAdUnitCapLimiter ? mAdUnit : mAdUnit + ";" + mNetworkName;
    }

    private void clearOldRecords() {
        if (mCapLimit == null)
            return;

        final List<String> lastRecord = SharedPreference.readStringList(getKey());
        final long now = System.currentTimeMillis();

        LogUtils.LOGI(TAG, "lastRecordSize = " + lastRecord.size());

        for (Iterator<String> itr = lastRecord.iterator(); itr.hasNext(); ) {
            String strNow = itr.next();
            // Stored values are epoch milliseconds kept as strings.
            final double hrsDiff = hoursDiff(now, Long.valueOf(strNow));

            LogUtils.LOGI(TAG, "hrsDiff = " + hrsDiff);

            // An entry exactly at the window edge stays; only older ones are dropped.
            if (hrsDiff > mCapLimit.getFrequencyInHours()) {
                itr.remove();

                LogUtils.LOGI(TAG, "removing item with hrsDiff = " + hrsDiff);
            }
        }

        SharedPreference.writeStringList(getKey(), lastRecord);
    }

    private double hoursDiff(long now, long lastRecord) {
        // Divides by 3,600,000 ms per hour, so 5,400,000 ms gives 1.5. abs makes a stamp that lies
        // in the future count as elapsed time too.
        return Math.abs(now - lastRecord) / (1000 * 60 * 60.0d);
    }
}
