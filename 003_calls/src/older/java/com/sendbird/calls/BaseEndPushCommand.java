/*
 * Base for pushed call-end commands: it carries the ended call log and sequence number read from
 * ended_call and sequence_number, and its Sequential identifier is the call id. Subclasses supply
 * the end result.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

abstract class BaseEndPushCommand extends CallPushCommand implements Sequential {
    @SerializedName("ended_call")
    private DirectCallLog mEndedCallLog;
    @SerializedName("sequence_number")
    private int mSequenceNumber = -1;

    BaseEndPushCommand(String command, String type) {
        super(command, type);
    }

    DirectCallLog getEndedCallLog() {
        return mEndedCallLog;
    }

    abstract DirectCallEndResult getEndResult();

    public int getSequenceNumber() {
        return mSequenceNumber;
    }

    @Override
    public String getIdentifier() {
        return getCallId();
    }
}
