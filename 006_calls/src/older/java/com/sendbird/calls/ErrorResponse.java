/*
 * Error reply decoded by Gson from server JSON; request_id links it to the failed request, while
 * message, code and type describe the failure.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

class ErrorResponse implements WebSocketResponse, ApiResponse {
    @SerializedName("request_id")
    private String mRequestId;

    @Override
    public String getRequestId() {
        return mRequestId;
    }

    @SerializedName("message")
    private String mMessage;

    String getMessage() {
        return mMessage;
    }

    /**
     * Stays 0 when the JSON has no "code" field.
     */
    @SerializedName("code")
    private int mCode;

    int getCode() {
        return mCode;
    }

    @SerializedName("type")
    private String mType;

    String getType() {
        return mType;
    }
}
