/*
 * Login reply mapped by Gson, holding the user object and sbcall_session_token; either stays null
 * if its key is absent.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

class AuthenticateResponse implements ApiResponse {
    @SerializedName("user")
    private User mCurrentUser;

    @SerializedName("sbcall_session_token")
    private String mSessionToken;

    User getCurrentUser() {
        return mCurrentUser;
    }

    String getSessionToken() {
        return mSessionToken;
    }
}
