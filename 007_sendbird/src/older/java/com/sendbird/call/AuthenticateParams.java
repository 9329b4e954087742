package com.sendbird.call;

/**
 * Chainable holder for authentication input. The access and push tokens stay null until their
 * setters run.
 */
public class AuthenticateParams {
    String mUserId, mAccessToken, mPushToken;
    boolean mIsUnique;

    public AuthenticateParams(String userId) {
        mUserId = userId;
    }

    /**
     * Set an access token for the user.
     * @param accessToken The access token of the user to log in.
     */
    public AuthenticateParams setAccessToken(String accessToken) {
        mAccessToken = accessToken;
        return this;
    }

    /**
     * Set the user's push token.
     * @param pushToken The user's push token.
     * @param isUnique Whether the push token is registered as unique.
     */
    public AuthenticateParams setPushToken(String pushToken, boolean isUnique) {
        mPushToken = pushToken;
        mIsUnique = isUnique;
        return this;
    }
}
