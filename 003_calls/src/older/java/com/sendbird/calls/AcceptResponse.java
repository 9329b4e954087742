/*
 * Reply to an accept request (type accept_ack). CommandFactory copies the envelope's request_id
 * into the payload, so getRequestId can pair this reply with the request that was sent.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

class AcceptResponse extends CallResponse {
    private static final String COMMAND = "CALL";
    static final String TYPE = "accept_ack";

    @SerializedName("request_id")
    private String mRequestId;
    @SerializedName("call_id")
    private String mCallId;

    AcceptResponse() {
        super(COMMAND, TYPE);
    }

    @Override
    public String getRequestId() {
        return mRequestId;
    }

    String getCallId() {
        return mCallId;
    }
}
