/*
 * Holds a dial push that Gson reads from the payload of a CALL/dial message: the video flag,
 * caller, callee, TURN credential and constraints.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

class DialPushCommand extends CallPushCommand {
    private final static String COMMAND = "CALL";
    /**
     * Package-visible so CommandFactory can switch on it when matching incoming types.
     */
    final static String TYPE = "dial";

    @SerializedName("is_video_call")
    private boolean mIsVideoCall;

    @SerializedName("caller")
    private DirectCallUser mCaller;

    @SerializedName("callee")
    private DirectCallUser mCallee;

    @SerializedName("turn_credential")
    private TurnCredential mTurnCredential;

    @SerializedName("constraints")
    private Constraints mConstraints;

    /**
     * Gson uses this no-argument constructor, so command and type are set even though the payload
     * carries neither.
     */
    DialPushCommand() {
        super(COMMAND, TYPE);
    }

    boolean isVideoCall() { return mIsVideoCall; }
    DirectCallUser getCaller() { return mCaller; }
    DirectCallUser getCallee() { return mCallee; }
    TurnCredential getTurnCredential() { return mTurnCredential; }
    Constraints getConstraints() { return mConstraints; }
}
