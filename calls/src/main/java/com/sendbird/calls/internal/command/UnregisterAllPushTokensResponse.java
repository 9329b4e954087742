/*
 * Gson-filled API response holding a User object from the user key and a push type string from the
 * type key. Both getters return the stored values directly.
 */
package com.sendbird.calls.internal.command;

import com.sendbird.calls.User;
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

class UnregisterAllPushTokensResponse implements ApiResponse {
    @SerializedName("user")
    private User mCurrentUser;

    @SerializedName("type")
    private String mPushType;

    User getCurrentUser() {
        return mCurrentUser;
    }

    String getPushType() {
        return mPushType;
    }
}
