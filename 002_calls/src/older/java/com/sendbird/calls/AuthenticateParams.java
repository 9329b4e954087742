/*
 * Holds the user ID, access token and push-token settings for authentication, with setters that
 * return the same object so calls can be chained.
 */
package com.sendbird.calls;

public class AuthenticateParams {
    String mUserId;
    String mAccessToken;
    String mPushToken;
    boolean mIsUnique;

    public AuthenticateParams(String userId) {
        mUserId = userId;
    }

    public AuthenticateParams setAccessToken(String accessToken) {
        mAccessToken = accessToken;
        return this;
    }

    @Deprecated
    public AuthenticateParams setPushToken(String pushToken, boolean isUnique) {
        // The uniqueness flag is stored together with the push token and can only be set alongside
        // it.
        mPushToken = pushToken;
        mIsUnique = isUnique;
        return this;
    }
}
