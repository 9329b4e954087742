/*
 * Socket request of type video on the COMM command that sends a call id and a video on/off flag.
 * Unlike the CALL requests, isAckRequired returns false here, so this request expects no
 * acknowledgement.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.JsonObject;

class VideoStatusRequest extends CallRequest {
    private static final String COMMAND = "COMM";
    private static final String TYPE = "video";

    private String mCallId;
    private boolean mIsEnabled;

    VideoStatusRequest(String callId, boolean isEnabled) {
        super(COMMAND, TYPE);
        mCallId = callId;
        mIsEnabled = isEnabled;
    }

    @Override
    boolean isAckRequired() {
        return false;
    }

    @Override
    JsonObject getDataObject() {
        JsonObject dataObj = new JsonObject();
        dataObj.addProperty("call_id", mCallId);
        dataObj.addProperty("is_enabled", mIsEnabled);

        return dataObj;
    }
}
