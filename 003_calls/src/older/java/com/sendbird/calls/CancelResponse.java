/*
 * Acknowledgement of a cancel (cancel_ack). The request_id that CommandFactory copies from the
 * envelope ties it to its request, and ended_call gives the final call log.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

class CancelResponse extends CallResponse {
    private static final String COMMAND = "CALL";
    static final String TYPE = "cancel_ack";

    @SerializedName("request_id")
    private String mRequestId;
    @SerializedName("ended_call")
    private DirectCallLog mEndedCallLog;

    CancelResponse() {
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
