/*
 * Writes messages to Android's log under one tag and always hands them to the registered
 * LogCollector, whatever the printing level. level chooses which of error, warning and info reach
 * logcat. Debug and verbose print only with DEBUG_ENABLED, which also prints all the others.
 */
package com.sendbird.calls.internal.util

import android.util.Log
import java.util.Locale

object Logger {
    private const val TAG = "SendBirdCalls"

    enum class LogLevel {
        NONE, ERROR, WARNING, INFO, DEBUG, VERBOSE;
        /**
         * Names print in lowercase, for example "warning".
         */
        override fun toString(): String {
            return super.toString().lowercase(Locale.ROOT)
        }
    }

    internal var level: LogLevel = LogLevel.NONE

    internal var DEBUG_ENABLED: Boolean = false

    internal var logCollector: LogCollector? = null

    @JvmStatic
    fun sendLogsToServer(logLevel: String?) {
        // The name is uppercased before lookup, so "info" maps to INFO. An unknown name makes
        // valueOf throw IllegalArgumentException, and null does nothing.
        logLevel?.let { logCollector?.flush(LogLevel.valueOf(it.uppercase(Locale.ROOT))) }
    }

    @JvmStatic
    fun e(message: String) {
        // Example: level WARNING prints errors but not info, and level DEBUG prints nothing here
        // unless DEBUG_ENABLED is set.
        if (level in LogLevel.ERROR..LogLevel.INFO || DEBUG_ENABLED) {
            Log.e(TAG, message)
        }
        logCollector?.addLog(LogLevel.ERROR, message)
    }

    @JvmStatic
    fun w(message: String) {
        if (level in LogLevel.WARNING..LogLevel.INFO || DEBUG_ENABLED) {
            Log.w(TAG, message)
        }
        logCollector?.addLog(LogLevel.WARNING, message)
    }

    @JvmStatic
    fun i(message: String) {
        if (level == LogLevel.INFO || DEBUG_ENABLED) {
            Log.i(TAG, message)
        }
        logCollector?.addLog(LogLevel.INFO, message)
    }

    @JvmStatic
    fun d(message: String) {
        if (DEBUG_ENABLED) {
            Log.d(TAG, message)
        }
        logCollector?.addLog(LogLevel.DEBUG, message)
    }

    @JvmStatic
    fun v(message: String) {
        if (DEBUG_ENABLED) {
            Log.v(TAG, message)
        }
        logCollector?.addLog(LogLevel.VERBOSE, message)
    }
}
