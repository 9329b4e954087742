/*
 * Static log helpers under one tag. e, w and i are gated by sLevel, d only by DEBUG_ENABLED, and a
 * null message prints as "(null)".
 */
package com.sendbird.calls;

import android.util.Log;

class Logger {
    static boolean DEBUG_ENABLED = false;

    public static final int NONE = 0;
    public static final int ERROR = 1;
    public static final int WARNING = 2;
    public static final int INFO = 3;

    /**
     * Levels nest: at WARNING (2) errors and warnings print but info does not; NONE (0), or any
     * value above INFO, silences all three.
     */
    public static int sLevel = 0;

    private static final String TAG = "SendBirdCalls";

    @SuppressWarnings("unused")
    static void e(String message) {
        if (sLevel >= Logger.ERROR && sLevel <= Logger.INFO) {
            if (message == null) message = "(null)";
            Log.e(TAG, message);
        }
    }
    @SuppressWarnings("unused")
    static void w(String message) {
        if (sLevel >= Logger.WARNING && sLevel <= Logger.INFO) {
            if (message == null) message = "(null)";
            Log.w(TAG, message);
        }
    }
    @SuppressWarnings("unused")
    static void i(String message) {
        if (sLevel == Logger.INFO) {
            if (message == null) message = "(null)";
            Log.i(TAG, message);
        }
    }

    static void d(String message) {
        // Independent of sLevel.
        if (DEBUG_ENABLED) {
            if (message == null) {
                message = "(null)";
            }
            Log.d(TAG, message);
        }
    }
}
