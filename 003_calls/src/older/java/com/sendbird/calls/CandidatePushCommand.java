/*
 * SGNL/candidate push whose nested candidate object Gson maps into a Candidate; it is null when
 * the payload has no candidate key.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

class CandidatePushCommand extends CallPushCommand {
    private static final String COMMAND = "SGNL";
    static final String TYPE = "candidate";

    @SerializedName("candidate")
    private Candidate mCandidate;

    CandidatePushCommand() {
        super(COMMAND, TYPE);
    }

    Candidate getCandidate() {
        return mCandidate;
    }
}
