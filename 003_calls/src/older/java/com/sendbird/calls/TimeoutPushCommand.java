/*
 * Server push of type timeout on the CALL command, filled in by Gson from JSON. Its ended_call
 * field holds the call log that getEndedCallLog returns.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

class TimeoutPushCommand extends CallPushCommand {
    private static final String COMMAND = "CALL";
    static final String TYPE = "timeout";

    @SerializedName("ended_call")
    private DirectCallLog mEndedCallLog;

    TimeoutPushCommand() {
        super(COMMAND, TYPE);
    }

    DirectCallLog getEndedCallLog() {
        return mEndedCallLog;
    }
}
