/*
 * Keeps one process-wide instance over a private SharedPreferences file that stores a single set
 * of message IDs.
 */
package com.sendbird.call;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import java.util.Set;

class PrefManager {
    private static final String PREF_NAME = "sendbird_call_sdk";
    private static final String PREF_KEY_MESSAGE_IDS = "message_ids";
    private static PrefManager mPrefManager;

    private SharedPreferences mPref;

    /**
     * Created lazily under the class lock, so the context passed on the first call is the one that
     * opens the file.
     */
    static synchronized PrefManager getInstance(@NonNull Context context) {
        if (mPrefManager == null) {
            mPrefManager = new PrefManager(context);
        }

        return mPrefManager;
    }

    private PrefManager(@NonNull Context context) {
        mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The whole set replaces any earlier one, and apply() queues the disk write without blocking
     * the caller.
     */
    void setMessageIds(@NonNull Set<String> messageIds) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putStringSet(PREF_KEY_MESSAGE_IDS, messageIds).apply();
    }

    /**
     * Returns null when no set has been stored yet.
     */
    Set<String> getMessageIds() {
        return mPref.getStringSet(PREF_KEY_MESSAGE_IDS, null);
    }
}
