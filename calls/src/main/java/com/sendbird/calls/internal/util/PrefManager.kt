/*
 * Keeps one process-wide wrapper around a private SharedPreferences file and stores a set of
 * message IDs under a single key.
 */
package com.sendbird.calls.internal.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Manages preferences.
 */
class PrefManager private constructor(context: Context) {
    companion object {
        private const val PREF_NAME = "sendbird_call_sdk"
        private const val PREF_KEY_MESSAGE_IDS = "message_ids"

        @Volatile
        private var instance: PrefManager? = null

        @Synchronized
        fun getInstance(context: Context): PrefManager {
            // The context from the first call creates the instance; later calls return it and
            // ignore their context.
            return instance ?: synchronized(this) {
                instance
                    ?: PrefManager(context).also { instance = it }
            }
        }
    }

    private val pref: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun setMessageIds(messageIds: Set<String>) {
        // apply writes asynchronously and replaces any stored set.
        pref.edit().putStringSet(PREF_KEY_MESSAGE_IDS, messageIds).apply()
    }

    fun getMessageIds(): Set<String>? {
        // Returns null when nothing has been stored.
        return pref.getStringSet(PREF_KEY_MESSAGE_IDS, null)
    }
}
