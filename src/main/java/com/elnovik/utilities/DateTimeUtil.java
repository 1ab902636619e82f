/*
 * Turns millisecond timestamps and spans into display text and fractional elapsed units. Relative
 * text comes from formatTime, which picks a day, hour, minute or second string from app resources
 * by comparing a span against the Constants millisecond sizes. Hebrew builds switch to special
 * singular or dual strings. getFormattedTime and getBanTime only compute the span they pass to
 * formatTime. formatDuration instead joins day, hour and minute parts with spaces.
 */
package com.elnovik.utilities;

import android.content.res.Resources;

import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class DateTimeUtil {

    /**
     * Formats the remaining ban time using the "ago" wording. It places displayTime as far before
     * now as the ban lasts after now, so getFormattedTime's difference comes back to timeLeft. For
     * example, a ban ending in 2 hours gives displayTime = now − 2 h and yields the hours string
     * with 2. An expired ban clamps to 0 and yields the seconds string with 0.
     */
    public static String getBanTime(long banEndTime){
        long currentTime = System.currentTimeMillis();
        long timeLeft = banEndTime - currentTime;
        timeLeft = Math.max(timeLeft, 0);
        long displayTime = currentTime - timeLeft;
        return getFormattedTime(displayTime);
    }

    public static  String getFormattedTime(long time){
        long timeDiff = System.currentTimeMillis() - time;
        // Future times clamp to zero, so the output never shows a negative count.
        timeDiff = Math.max(0, timeDiff);
        return formatTime(timeDiff);
    }

    public static String formatTime(long timeDiff){
        String time;
        boolean isHebrewApp = (ElnoVikApplication.isHebrewApp());
        Resources resources = ElnoVikApplication.getinstance().getResources();

        // Comparisons are strict and counts use integer division. Exactly 86,400,000 ms falls to
        // the hour branch and shows 24. 47 hours shows 1 day, and 90 minutes shows 1 hour.
        if (timeDiff > Constants.DAY_MILLIS) {
            time = String.format(resources.getString(R.string.dayAgo), String.valueOf(timeDiff / Constants.DAY_MILLIS));
        } else if (timeDiff > Constants.HOUR_MILLIS) {
            // Hebrew uses dedicated strings for exactly one and two hours, and the numeric format
            // from three up.
            if (isHebrewApp) {
                long hr = timeDiff / Constants.HOUR_MILLIS;
                if (hr == 1) {
                    time = resources.getString(R.string.hour);
                } else if (hr == 2) {
                    time = resources.getString(R.string.two_hours);
                } else {
                    time = String.format(resources.getString(R.string.hrAgo),
                            String.valueOf(hr));
                }
            } else {
                time = String.format(resources.getString(R.string.hrAgo),
                        String.valueOf(timeDiff / Constants.HOUR_MILLIS));
            }
        } else if (timeDiff > Constants.MINUTE_MILLIS) {
            // 60,001 to 119,999 ms divide to 1 minute, which gets the dedicated Hebrew string.
            if (isHebrewApp && timeDiff / Constants.MINUTE_MILLIS == 1) {
                time = resources.getString(R.string.minute);
            } else {
                time = String.format(resources.getString(R.string.minAgo),
                        String.valueOf(timeDiff / Constants.MINUTE_MILLIS));
            }
        } else {
            // Spans up to one minute show whole seconds, floored; 999 ms shows 0.
            time = String.format(resources.getString(R.string.secAgo),
                    String.valueOf(timeDiff / Constants.SECOND_MILLIS));
        }

        return time;
    }

    public static String getFormattedDate(long time){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
        // format accepts the Long millis directly as a date. It uses the default time zone and
        // locale, so the same instant can print a different day on another device.
        return dateFormat.format(time);
    }

    public static double minsSince(long time) {
        // No clamping: a future time gives a negative result. Division as double keeps fractions,
        // so 90,000 ms gives 1.5.
        return (System.currentTimeMillis() - time) / (double) Constants.MINUTE_MILLIS;
    }

    public static double daysSince(long time) {
        return (System.currentTimeMillis() - time) / (double) Constants.DAY_MILLIS;
    }

    public static long millisSince(long time) {
        return System.currentTimeMillis() - time;
    }

    public static  double hoursSince(long time){
        return (System.currentTimeMillis() - time) / (double) Constants.HOUR_MILLIS;
    }

    public static String formatDuration(long duration) {
        Resources resources = ElnoVikApplication.getinstance().getResources();
        // Each unit is taken off before the next one is measured. For example, 90,061,000 ms
        // splits into 1 day, then 1 hour from 3,661,000, then 1 minute from 61,000. Leftover
        // seconds are dropped.
        long days = TimeUnit.MILLISECONDS.toDays(duration);
        duration -= TimeUnit.DAYS.toMillis(days);

        long hours = TimeUnit.MILLISECONDS.toHours(duration);
        duration -= TimeUnit.HOURS.toMillis(hours);

        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);

        StringBuilder sb = new StringBuilder(64);
        // Zero parts are skipped. Under one minute, or for negative input (truncation keeps every
        // part at or below 0), the result is empty. When minutes is 0, a trailing space remains
        // after the last part.
        if(days > 0) {
            sb.append(resources.getString(R.string.dayAgo, String.valueOf(days)));
            sb.append(" ");
        }
        if(hours > 0) {
            sb.append(resources.getString(R.string.hrAgo, String.valueOf(hours)));
            sb.append(" ");
        }
        if(minutes > 0) {
            sb.append(resources.getString(R.string.minAgo, String.valueOf(minutes)));
        }
        return(sb.toString());
    }
}
