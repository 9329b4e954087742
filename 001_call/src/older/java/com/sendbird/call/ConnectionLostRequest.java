/*
 * Sends a CALL/connection_lost command for one call with a lowercased reason and marks it as
 * needing an acknowledgement.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.JsonObject;

import java.util.Locale;

class ConnectionLostRequest extends CallRequest {
    private static final String COMMAND = "CALL";
    private static final String TYPE = "connection_lost";

    enum Reason {
        PEER_STREAM_LOST
    }

    private String mCallId;
    private Reason mReason;

    ConnectionLostRequest(String callId, Reason reason) {
        super(COMMAND, TYPE);
        mCallId = callId;
        mReason = reason;
    }

    @Override
    boolean isAckRequired() {
        return true;
    }

    @Override
    JsonObject getDataObject() {
        JsonObject dataObj = new JsonObject();
        dataObj.addProperty("call_id", mCallId);
        // Locale.ROOT keeps the lowercasing independent of the device language, so
        // PEER_STREAM_LOST always becomes "peer_stream_lost".
        dataObj.addProperty("reason", mReason.toString().toLowerCase(Locale.ROOT));
        return dataObj;
    }
}
