/*
 * Gson-filled TURN server settings: URLs, username, password and transport policy, exposed only
 * through package-private getters.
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
    /**
     * ALL stays when the JSON omits transport_policy, since Gson leaves absent keys untouched.
     */
    @SerializedName("transport_policy")
    private TransportPolicy mTransportPolicy = TransportPolicy.ALL;

    List<String> getTurnUrls() { return mTurnUrls; }
    String getUserName() { return mUserName; }
    String getPassword() { return mPassword; }
    TransportPolicy getTransportPolicy() { return mTransportPolicy; }
}
