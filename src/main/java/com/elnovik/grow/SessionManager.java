/*
 * Tracks whether the app is in the foreground from activity and memory callbacks, and passes
 * activity create, start and stop on to a helper. The first activity start while marked as
 * background stores a foreground start time. A UI-hidden memory trim marks the app as background,
 * stores the time, zeroes ad counters and tells analytics. The flag is volatile so
 * isAppOnForeground sees writes made in callbacks on another thread.
 */
package com.elnovik.grow;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.v2.ads.KiipHelper;
import com.elnovik.viewadapters.v2.ads.NativeAd;

import static com.elnovik.utilities.LogUtils.LOGI;

public class SessionManager implements ComponentCallbacks2, Application.ActivityLifecycleCallbacks {
    /**
     * Starts false so the first activity start of the process records a start time.
     */
    static volatile boolean isOnForeground = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onTrimMemory(int level) {
        LOGI("SessionManager", String.format("onTrimMemory %d", level));
        // The system sends this level once all of the app's UI is hidden, which is taken as the
        // move to background; other levels are only logged.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            SharedPreference.readLong("lastforegroundstart", System.currentTimeMillis());
            SharedPreference.writeLong("session_last_foreground", System.currentTimeMillis());
            LOGI("SessionManager", "App is going to background");
            NativeAd.totalAdImpressions = 0;
            NativeAd.totalAdImpressions = 0;
            NativeAd.totalAsFilled = 0;
            AnalyticsManager.onAppGoingToBackground();
            isOnForeground = false;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        KiipHelper.onCreate(activity, bundle);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only a start after going to background writes the time; a second activity starting while
        // in the foreground leaves it as is. Stopping an activity does not clear the flag, only
        // the trim does.
        if (!isOnForeground) {
            SharedPreference.writeLong("lastforegroundstart", System.currentTimeMillis());
        }
        isOnForeground = true;
        KiipHelper.onStart(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        KiipHelper.onStop(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public static boolean isAppOnForeground() {
        return isOnForeground;
    }
}
