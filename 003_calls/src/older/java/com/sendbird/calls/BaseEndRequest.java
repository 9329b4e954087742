/*
 * Base for requests that end a call: the data object holds only the call id under call_id, an
 * acknowledgement is always required, and subclasses supply the end result.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.JsonObject;

abstract class BaseEndRequest extends CallRequest {
    private String mCallId;

    BaseEndRequest(String command, String type, String callId) {
        super(command, type);
        this.mCallId = callId;
    }

    @Override
    public boolean isAckRequired() {
        return true;
    }

    @Override
    JsonObject getDataObject() {
        JsonObject dataObj = new JsonObject();
        dataObj.addProperty("call_id", mCallId);
        return dataObj;
    }

    abstract DirectCallEndResult getEndResult();
}
