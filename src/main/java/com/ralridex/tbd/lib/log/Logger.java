package com.ralridex.tbd.lib.log;

import android.util.Log;

/**
 * Writes the library's log messages to logcat while logging is enabled.
 */
public class Logger {
    private static final String TAG = "Jaltefen_IDTECH_Library";

    public static final String TAG_IDTECH = "UnifiedSDK";

    /**
     * Process-wide switch shared by all callers; logging is on until disabled.
     */
    private static boolean Enabled = true;

    public static void enableLogging(boolean isEnabled) {
        Enabled = isEnabled;
    }

    public static void log(String message) {
        if (Enabled) {
            // Debug level, under TAG.
            Log.d(TAG, message);
        }
    }
}
