/*
 * Describes an authenticated, non-internal DELETE of one FCM VoIP push token for a user. Both
 * values are placed in the URL path, and the request body is empty.
 */
package com.sendbird.calls;

class UnregisterPushTokenRequest implements ApiRequest {
    private String mUserId;
    private String mPushToken;

    UnregisterPushTokenRequest(String userId, String pushToken) {
        mUserId = UrlUtils.urlEncodeUTF8(userId);
        // Only the user id goes through UrlUtils.urlEncodeUTF8. The push token is appended to the
        // path exactly as given.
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
    public boolean isInternalApi() {
        return false;
    }

    @Override
    public String getPayload() {
        return "";
    }
}
