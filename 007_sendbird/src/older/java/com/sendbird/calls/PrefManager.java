/*
 * Process-wide holder of the SDK's private SharedPreferences file, used here to persist the
 * deduplicator's message ids as a string set.
 */
package com.sendbird.calls;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import java.util.Set;

class PrefManager {
    private static final String PREF_NAME = "sendbird_call_sdk";
    private static final String PREF_KEY_MESSAGE_IDS = "message_ids";

    private static PrefManager mPrefManager;
    private SharedPreferences mPref;

    static synchronized PrefManager getInstance(@NonNull Context context) {
        synchronized (PrefManager.class) {
            // The first caller's context opens the file, and later contexts are ignored.
            if (mPrefManager == null) {
                mPrefManager = new PrefManager(context);
            }
        }

        return mPrefManager;
    }

    private PrefManager(@NonNull Context context) {
        mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    void setMessageIds(@NonNull Set<String> ids) {
        SharedPreferences.Editor editor = mPref.edit();

        // apply() updates memory at once and writes to disk in the background.
        editor.putStringSet(PREF_KEY_MESSAGE_IDS, ids).apply();
    }

    Set<String> getMessageIds() {
        // Null when nothing has been stored yet.
        return mPref.getStringSet(PREF_KEY_MESSAGE_IDS, null);
    }
}
