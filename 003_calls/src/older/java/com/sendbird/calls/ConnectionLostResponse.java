/*
 * Acknowledgement for connection_lost. The request_id that CommandFactory injects from the
 * envelope pairs it with its request, and ended_call supplies the closed call's log.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

class ConnectionLostResponse extends CallResponse {
    private static final String COMMAND = "CALL";
    static final String TYPE = "connection_lost_ack";

    @SerializedName("request_id")
    private String mRequestId;
    @SerializedName("ended_call")
    private DirectCallLog mEndedCallLog;

    ConnectionLostResponse() {
        super(COMMAND, TYPE);
    }

    @Override
    public String getRequestId() {
        return mRequestId;
    }

    DirectCallLog getEndedCallLog() {
        return mEndedCallLog;
    }
}
