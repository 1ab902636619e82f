/*
 * Time-based refresh checks that store the last refresh time per key in SharedPreference and
 * restamp it whenever they report that a refresh is due.
 */
package com.elnovik.utilities;

public class CacheUtil
{
    private static final long timerPeriod = 60 * 60 * 1000;

    public static boolean isCacheExpired(String key)
    {
        return isCacheExpired(key, timerPeriod);
    }

    public static boolean isCacheExpired(String key, long cachePeriod)
    {
        boolean doAction;
        long lastRequestTime = SharedPreference.readLong(key, 0);

        if (lastRequestTime == 0)
        {
            SharedPreference.writeLong(key, System.currentTimeMillis());
            doAction = true;
        }
        else
        {
            // Example: with a one-hour period, a stamp 4,000,000 ms old gives a diff of -400,000,
            // so it restamps and returns true; a stamp exactly one hour old gives 0 and returns
            // false.
            long diff = cachePeriod - (System.currentTimeMillis() - SharedPreference.readLong(key, 0));
            if (diff < 0)
            {
                SharedPreference.writeLong(key, System.currentTimeMillis());
                doAction = true;
            }
            else
            {
                doAction = false;
            }
        }

        return doAction;
    }

    /**
     * Stamps the current time, so isCacheExpired returns false for the next full period.
     */
    public static void forceExpiration(String key)
    {
        SharedPreference.writeLong(key, System.currentTimeMillis());
    }

    public static void unExpire(String key)
    {
        // Zero sends the next check down the first-call branch, which returns true.
        SharedPreference.writeLong(key, 0);
    }
}
