/*
 * Login API request that POSTs the app id and access token to /v1/users/{userId}/login, optionally
 * with push token details. CommandFactory.parseApiCommand maps the reply to AuthenticateResponse.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.JsonObject;

class AuthenticateRequest implements ApiRequest {
    private String mAppId;
    private String mUserId;
    private String mAccessToken;
    private String mPushToken;
    private boolean mIsUnique;

    AuthenticateRequest(String appId, String userId, String accessToken, String pushToken, boolean isUnique) {
        mAppId = appId;
        // The user id is encoded once here, so getUrl can splice it straight into the path.
        mUserId = UrlUtils.urlEncodeUTF8(userId);
        mAccessToken = accessToken;
        mPushToken = pushToken;
        mIsUnique = isUnique;
    }

    @Override
    public String getUrl() {
        return "/v1/users/" + mUserId + "/login";
    }

    @Override
    public HttpRequestMethod getMethod() {
        return HttpRequestMethod.POST;
    }

    @Override
    public boolean isSessionTokenNeeded() {
        return false;
    }

    @Override
    public boolean isInternalApi() {
        return false;
    }

    @Override
    public String getPayload() {
        JsonObject obj = new JsonObject();
        obj.addProperty("app_id", mAppId);
        obj.addProperty("access_token", mAccessToken);
        // The push_token object is added only for a non-empty token. A null or "" token leaves
        // just app_id and access_token in the body.
        if (mPushToken != null && mPushToken.length() > 0) {
            JsonObject pushInfoObj = new JsonObject();
            pushInfoObj.addProperty("type", "fcm_voip");
            pushInfoObj.addProperty("token", mPushToken);
            pushInfoObj.addProperty("is_unique", mIsUnique);
            obj.add("push_token", pushInfoObj);
        }
        return CommandFactory.sGson.toJson(obj);
    }
}
