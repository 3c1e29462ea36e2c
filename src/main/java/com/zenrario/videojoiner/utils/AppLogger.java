package com.zenrario.videojoiner.utils;

import android.util.Log;

/**
 * Logging through android.util.Log. Debug-level lines are written only while DEBUG_ENABLED.
 */
public class AppLogger {

    /**
     * Debug logging (also the HTTP client's logging); analytics events are not sent while set.
     */
    public static boolean DEBUG_ENABLED = false;

    /**
     * Analytics events are sent while set.
     */
    public static boolean analyticsEnabled = !DEBUG_ENABLED;

    public static void log(String tag, String message) {
        if (DEBUG_ENABLED) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }
}
