/*
 * Removes all of the user's push tokens with a session-token DELETE on the fcm_voip push path,
 * with an empty body and no token named.
 */
package com.sendbird.call;

class UnregisterAllPushTokensRequest implements ApiRequest {
    private String mUserId;

    UnregisterAllPushTokensRequest(String userId) {
        mUserId = userId;
    }

    @Override
    public String getUrl() {
        return "/v1/users/" + mUserId + "/push/fcm_voip";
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
