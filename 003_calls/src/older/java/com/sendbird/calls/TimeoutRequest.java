/*
 * Socket request of type timeout on the CALL command. It carries a call id and one of three
 * timeout reasons, and isAckRequired returns true, so this request expects an acknowledgement.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.JsonObject;

import java.util.Locale;

class TimeoutRequest extends CallRequest {
    private static final String COMMAND = "CALL";
    private static final String TYPE = "timeout";

    enum Reason {
        ANSWER_NOT_RECEIVED,
        OFFER_NOT_RECEIVED,
        WEBRTC_NOT_CONNECTED
    }

    private String mCallId;
    private Reason mReason;

    TimeoutRequest(String callId, Reason reason) {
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
        // Lowercases the enum name with Locale.ROOT so the wire value does not depend on the
        // device locale; for example, OFFER_NOT_RECEIVED becomes offer_not_received. A null reason
        // throws NullPointerException here.
        dataObj.addProperty("reason", mReason.toString().toLowerCase(Locale.ROOT));

        return dataObj;
    }
}
