/*
 * Reads per-app usage statistics for the last 24 hours from the platform usage stats service,
 * grouped in daily intervals. This is available only on API 21 and up.
 */
package com.belmera.mute.util;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class UsageStatsHelper {
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("M-d-yyyy HH:mm:ss");
    public static final String tag = UsageStatsHelper.class.getSimpleName();

    public static List<UsageStats> getUsageStats(Context context) {
        UsageStatsManager usageStatsManager = getUsageStatsManager(context);

        // The window runs from one day before now until now. Example: a call at 10:00 covers 10:00
        // yesterday to 10:00 today.
        Calendar calendar = Calendar.getInstance();
        long endTime = calendar.getTimeInMillis();
        calendar.add(Calendar.DATE, -1);
        long startTime = calendar.getTimeInMillis();
        // Below API 21 this returns null, so callers must check for it. Without usage access
        // granted, the query returns an empty list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return usageStatsManager.queryUsageStats(
                    UsageStatsManager.INTERVAL_DAILY, startTime, endTime);
        } else {
            return null;
        }
    }

    private static UsageStatsManager getUsageStatsManager(Context context) {
        // "usagestats" is the raw service name for the usage stats manager.
        return (UsageStatsManager) context.getSystemService("usagestats");
    }

}
