/*
 * COMM/audio push from CommandFactory that reports the is_enabled flag; a missing flag reads as
 * false because the field is a primitive boolean.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

class AudioStatusPushCommand extends CallPushCommand {
    private static final String COMMAND = "COMM";
    static final String TYPE = "audio";

    @SerializedName("is_enabled")
    private boolean mIsEnabled;

    AudioStatusPushCommand() {
        super(COMMAND, TYPE);
    }

    boolean isEnabled() {
        return mIsEnabled;
    }
}
