/*
 * Signalling alive message that carries only the call id and is sent without expecting an
 * acknowledgement.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.JsonObject;

class AliveRequest extends CallRequest {
    private static final String COMMAND = "SGNL";
    private static final String TYPE = "alive";

    private String mCallId;

    AliveRequest(String callId) {
        super(COMMAND, TYPE);
        mCallId = callId;
    }

    @Override
    boolean isAckRequired() {
        return false;
    }

    @Override
    JsonObject getDataObject() {
        // The payload is just {"call_id": id}; a null id still adds the key, as JSON null.
        JsonObject dataObj = new JsonObject();
        dataObj.addProperty("call_id", mCallId);
        return dataObj;
    }
}
