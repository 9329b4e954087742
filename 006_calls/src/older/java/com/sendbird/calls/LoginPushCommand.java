/*
 * Login result pushed by the server and read from the whole top-level message; it has no message
 * ID, so getMessageId returns an empty string.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

class LoginPushCommand implements WebSocketPushCommand {
    @SerializedName("type")
    private String mType;

    @SerializedName("result")
    private String mResult;

    @Override
    public String getMessageId() {
        return "";
    }
}
