/*
 * Base for replies to a call-end request: it maps ended_call, call_id and sequence_number onto its
 * fields and uses the call id as its Sequential identifier. Subclasses report the end result.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

abstract class BaseEndResponse extends CallResponse implements Sequential {
    @SerializedName("ended_call")
    private DirectCallLog mEndedCallLog;
    @SerializedName("call_id")
    private String mCallId;
    @SerializedName("sequence_number")
    private int mSequenceNumber = -1;

    BaseEndResponse(String command, String type) {
        super(command, type);
    }

    DirectCallLog getEndedCallLog() {
        return mEndedCallLog;
    }

    String getCallId() {
        return mCallId;
    }

    abstract DirectCallEndResult getEndResult();

    public int getSequenceNumber() {
        return mSequenceNumber;
    }

    @Override
    public String getIdentifier() {
        // Unlike the push command, the identifier comes from this response's own call_id field.
        return getCallId();
    }
}
