/*
 * Incoming SGNL/answer push; CommandFactory maps the payload's sdp string into mSdp for getSdp.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

class AnswerPushCommand extends CallPushCommand {
    private static final String COMMAND = "SGNL";
    static final String TYPE = "answer";

    @SerializedName("sdp")
    private String mSdp;

    AnswerPushCommand() {
        super(COMMAND, TYPE);
    }

    String getSdp() {
        return mSdp;
    }
}
