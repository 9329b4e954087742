/*
 * Removes one push token with a session-token DELETE whose last path segment is the token itself,
 * for example /v1/users/u1/push/fcm_voip/t1, with an empty body.
 */
package com.sendbird.call;

class UnregisterPushTokenRequest implements ApiRequest {
    private String mUserId;
    private String mPushToken;

    UnregisterPushTokenRequest(String userId, String pushToken) {
        mUserId = userId;
        mPushToken = pushToken;
    }

    @Override
    public String getUrl() {
        return "/v1/users/" + mUserId + "/push/fcm_voip/" + mPushToken;
    }

    @Override
    public HttpRequestMethod getMethod() {
        return HttpRequestMethod.DELETE;
    }

    @Override
    public boolean isSessionTokenNeeded() {
        return true;
    }

    @Override
    public String getPayload() {
        return "";
    }
}
