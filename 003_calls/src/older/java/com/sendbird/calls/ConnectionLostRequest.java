/*
 * Reports a lost connection for a call id as CALL/connection_lost and expects an acknowledgement.
 * CommandFactory parses that reply as a ConnectionLostResponse of type connection_lost_ack.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.JsonObject;

class ConnectionLostRequest extends CallRequest {
    private static final String COMMAND = "CALL";
    private static final String TYPE = "connection_lost";

    private String mCallId;

    ConnectionLostRequest(String callId) {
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
