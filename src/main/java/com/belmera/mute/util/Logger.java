/*
 * Static helpers that write to the Android log under one shared tag, but only while debugEnabled
 * is true. With its default of false, every call does nothing.
 */
package com.belmera.mute.util;

import android.util.Log;

public class Logger {
    public static String tag = "log_belmera_mute";
    public static String token = "G5xBT0c+12/G9baeLx8ujREevMQ=";
    public static boolean debugEnabled = false;
    public static boolean traceEnabled = false;

    public static void logError(String message) {
        if (debugEnabled) {
            Log.e(tag, message);
        }
    }

    public static void logDebug(String message) {
        if (debugEnabled) {
            Log.d(tag, message);
        }
    }

    public static void logInfo(String message) {
        if (debugEnabled) {
            Log.i(tag, message);
        }
    }
}
