/*
 * Server push for an accepted call (CALL/accept), built by CommandFactory from the payload. It
 * exposes the TURN credential and the audio/video constraints the payload carries, or null when
 * either key is absent.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

class AcceptPushCommand extends CallPushCommand {
    private static final String COMMAND = "CALL";
    static final String TYPE = "accept";

    @SerializedName("turn_credential")
    private TurnCredential mTurnCredential;
    @SerializedName("constraints")
    private Constraints mConstraints;

    AcceptPushCommand() {
        super(COMMAND, TYPE);
    }

    TurnCredential getTurnCredential() {
        return mTurnCredential;
    }

    Constraints getConstraints() {
        return mConstraints;
    }
}
