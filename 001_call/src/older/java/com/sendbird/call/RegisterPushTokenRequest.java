/*
 * Registers a push token for the user with a session-token POST to the fcm_voip push path, sending
 * {"token":...,"is_unique":...} as the body.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.JsonObject;

class RegisterPushTokenRequest implements ApiRequest {
    private String mUserId;
    private String mPushToken;
    private boolean mIsUnique;

    RegisterPushTokenRequest(String userId, String pushToken, boolean isUnique) {
        mUserId = userId;
        mPushToken = pushToken;
        mIsUnique = isUnique;
    }

    @Override
    public String getUrl() {
        // The same path without a token segment is also the target of the DELETE that removes all
        // of the user's tokens.
        return "/v1/users/" + mUserId + "/push/fcm_voip";
    }

    @Override
    public HttpRequestMethod getMethod() {
        return HttpRequestMethod.POST;
    }

    @Override
    public boolean isSessionTokenNeeded() {
        return true;
    }

    @Override
    public String getPayload() {
        JsonObject obj = new JsonObject();
        obj.addProperty("token", mPushToken);
        obj.addProperty("is_unique", mIsUnique);
        return CommandFactory.sGson.toJson(obj);
    }
}
