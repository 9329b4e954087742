/*
 * Server push of type unknown_end on the CALL command, filled in by Gson from JSON. Its ended_call
 * field holds the call log returned by getEndedCallLog.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

class UnknownEndPushCommand extends CallPushCommand {
    private static final String COMMAND = "CALL";
    static final String TYPE = "unknown_end";


    @SerializedName("ended_call")
    private DirectCallLog mEndedCallLog;

    UnknownEndPushCommand() {
        super(COMMAND, TYPE);
    }

    DirectCallLog getEndedCallLog() {
        return mEndedCallLog;
    }
}
