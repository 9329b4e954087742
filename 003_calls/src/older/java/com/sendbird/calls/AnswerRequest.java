/*
 * Sends an SDP answer for a call as SGNL/answer, with payload keys call_id and sdp and no
 * acknowledgement expected.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.JsonObject;

class AnswerRequest extends CallRequest {
    private static final String COMMAND = "SGNL";
    private static final String TYPE = "answer";

    private String mCallId;
    private String mSdp;

    AnswerRequest(String callId, String sdp) {
        super(COMMAND, TYPE);
        mCallId = callId;
        mSdp = sdp;
    }

    @Override
    boolean isAckRequired() {
        return false;
    }

    @Override
    JsonObject getDataObject() {
        // Only these two keys go in the payload; version, cmd and type are added by
        // CallRequest.toJson.
        JsonObject dataObj = new JsonObject();
        dataObj.addProperty("call_id", mCallId);
        dataObj.addProperty("sdp", mSdp);
        return dataObj;
    }
}
