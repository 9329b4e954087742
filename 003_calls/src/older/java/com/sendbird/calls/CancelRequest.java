package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.JsonObject;

/**
 * Cancels a call by id as CALL/cancel. It requires an acknowledgement, which arrives as a
 * CancelResponse of type cancel_ack carrying the ended call log.
 */
class CancelRequest extends CallRequest {
    private static final String COMMAND = "CALL";
    private static final String TYPE = "cancel";

    private String mCallId;

    CancelRequest(String callId) {
        super(COMMAND, TYPE);
        mCallId = callId;
    }

    @Override
    boolean isAckRequired() {
        return true;
    }

    @Override
    JsonObject getDataObject() {
        JsonObject dataObj = new JsonObject();
        dataObj.addProperty("call_id", mCallId);
        return dataObj;
    }
}
