/*
 * Socket request of type unknown_end on the CALL command. Its data object carries only the call
 * id, and isAckRequired returns true, so the request expects an acknowledgement.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.JsonObject;

class UnknownEndRequest extends CallRequest {
    private static final String COMMAND = "CALL";
    private static final String TYPE = "unknown_end";

    private String mCallId;

    UnknownEndRequest(String callId) {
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
