/*
 * Gson-filled API response holding a User object from the user key and the push token string from
 * the token key. Both getters return the stored values directly.
 */
package com.sendbird.calls.internal.command;

import com.sendbird.calls.User;
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

class UnregisterPushTokenResponse implements ApiResponse {
    @SerializedName("user")
    private User mCurrentUser;

    @SerializedName("token")
    private String mPushToken;

    User getCurrentUser() {
        return mCurrentUser;
    }

    String getPushToken() {
        return mPushToken;
    }
}
