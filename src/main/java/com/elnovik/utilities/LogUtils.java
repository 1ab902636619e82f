/*
 * Thin wrappers over android.util.Log.
 */
package com.elnovik.utilities;

import android.util.Log;

/**
 * Logging helpers used across the app. LOGIP formats its message with String.format.
 */
public class LogUtils {

    public static final String TAG_MONETIZATION = "Monetization";

    private LogUtils() {
    }

    /**
     * This overload always logs under the fixed tag "Elnovik".
     */
    public static void LOGD(String message) {
        Log.d("Elnovik", message);
    }

    /**
     * String.valueOf makes a null message log as "null" instead of throwing.
     */
    public static void LOGD(String tag, Object message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void LOGD(String tag, String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }

    public static void LOGV(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }

    public static void LOGI(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void LOGW(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void LOGIP(String tag, String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }

    /**
     * Everything goes under the Monetization tag, with the caller's tag as a prefix. With no args
     * the format is logged verbatim, so a '%' in it is not parsed. For example, ("Ads", "loaded")
     * logs "Ads: loaded".
     */
    public static void LOG_MONETIZATION(String tag, String format, Object... args) {
        Log.i(TAG_MONETIZATION, tag + ": " + (args.length == 0 ? format : String.format(format, args)));
    }
}
