/*
 * CALL/cancel push that carries the ended call log under ended_call; getEndedCallLog returns null
 * if the payload lacks it.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

class CancelPushCommand extends CallPushCommand {
    private static final String COMMAND = "CALL";
    static final String TYPE = "cancel";

    @SerializedName("ended_call")
    private DirectCallLog mEndedCallLog;

    CancelPushCommand() {
        super(COMMAND, TYPE);
    }

    DirectCallLog getEndedCallLog() {
        return mEndedCallLog;
    }
}
