/*
 * Acknowledgement of type unknown_end_ack on the CALL command, filled in by Gson. getRequestId
 * returns the request_id value, and getEndedCallLog returns the call log from ended_call.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

class UnknownEndResponse extends CallResponse {
    private static final String COMMAND = "CALL";
    static final String TYPE = "unknown_end_ack";

    @SerializedName("request_id")
    private String mRequestId;

    @SerializedName("ended_call")
    private DirectCallLog mEndedCallLog;

    UnknownEndResponse() {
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
