/*
 * Sends the local audio enabled state for a call as COMM/audio, the same cmd and type that
 * CommandFactory maps back to AudioStatusPushCommand.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.JsonObject;

class AudioStatusRequest extends CallRequest {
    private static final String COMMAND = "COMM";
    private static final String TYPE = "audio";

    private String mCallId;
    private boolean mIsEnabled;

    AudioStatusRequest(String callId, boolean isEnabled) {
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
