/*
 * Gson-filled holder for TURN relay access: a list of server URLs plus the username and password
 * to use with them. The getters return the stored references, and any key missing from the JSON
 * leaves its field null.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

import java.util.List;

class TurnCredential {
    @SerializedName("turn_urls")
    private List<String> mTurnUrls;

    @SerializedName("username")
    private String mUserName;

    @SerializedName("password")
    private String mPassword;

    List<String> getTurnUrls() {
        return mTurnUrls;
    }

    String getUserName() {
        return mUserName;
    }

    String getPassword() {
        return mPassword;
    }
}
