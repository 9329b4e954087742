/*
 * CALL/connection_lost push that holds the ended call log from ended_call, or null when the
 * payload has none.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

class ConnectionLostPushCommand extends CallPushCommand {
    private static final String COMMAND = "CALL";
    static final String TYPE = "connection_lost";

    @SerializedName("ended_call")
    private DirectCallLog mEndedCallLog;

    ConnectionLostPushCommand() {
        super(COMMAND, TYPE);
    }

    DirectCallLog getEndedCallLog() {
        return mEndedCallLog;
    }
}
