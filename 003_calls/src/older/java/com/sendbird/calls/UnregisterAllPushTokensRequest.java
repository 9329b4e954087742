/*
 * Describes an authenticated, non-internal DELETE that removes a user's FCM VoIP push
 * registrations. The request has an empty body, and the target user is named only in the path.
 */
package com.sendbird.calls;

class UnregisterAllPushTokensRequest implements ApiRequest {
    private String mUserId;

    UnregisterAllPushTokensRequest(String userId) {
        // The user id is encoded once here, so getUrl puts the stored value into the path without
        // encoding it again.
        mUserId = UrlUtils.urlEncodeUTF8(userId);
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
    public boolean isInternalApi() {
        return false;
    }

    @Override
    public String getPayload() {
        return "";
    }
}
