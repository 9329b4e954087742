/*
 * Builds the login request, a POST to the user's login path that needs no session token. Its JSON
 * body carries the app ID, user ID and access token. A push-token block of type fcm_voip is added
 * only when the push token is non-null and non-empty.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class AuthenticateRequest implements ApiRequest {
    private String mAppId;
    private String mUserId;
    private String mAccessToken;
    private String mPushToken;
    private boolean mIsUnique;

    AuthenticateRequest(String appId, String userId, String accessToken,
                        String pushToken, boolean isUnique) {
        mAppId = appId;
        mUserId = userId;
        mAccessToken = accessToken;
        mPushToken = pushToken;
        mIsUnique = isUnique;
    }

    @Override
    public String getUrl() {
        // The user ID is percent-encoded before it is joined into the path.
        return "/v1/users/" + encodePathSegment(mUserId) + "/login";
    }

    /**
     * Form-encodes the value with URLEncoder, then turns its "+" for a space into "%20", as a path
     * expects; for example "a b/c" becomes "a%20b%2Fc", and a literal "+" is already "%2B", so the
     * replace leaves it alone.
     */
    private static String encodePathSegment(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this fallback to the raw value is not
            // expected to run.
            return value;
        }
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
    public String getPayload() {
        JsonObject obj = new JsonObject();
        obj.addProperty("app_id", mAppId);
        obj.addProperty("user_id", mUserId);
        obj.addProperty("access_token", mAccessToken);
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
