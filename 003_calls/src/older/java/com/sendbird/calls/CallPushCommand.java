/*
 * Base for server pushes parsed by CommandFactory. Command and type come from each subclass
 * constructor, while Gson fills call_id and message_id from the payload.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

abstract class CallPushCommand implements WebSocketPushCommand, FcmPushCommand {
    private static final int VERSION = 1;
    /**
     * These fields are not mapped from the cmd and type keys, which sit on the outer envelope;
     * Gson keeps the constructor values.
     */
    private String mCommand;
    private String mType;

    @SerializedName("call_id")
    private String mCallId;
    @SerializedName("message_id")
    private String mMessageId;

    CallPushCommand(String command, String type) {
        mCommand = command;
        mType = type;
    }

    int getVersion() {
        return VERSION;
    }

    String getCommand() {
        return mCommand;
    }

    String getType() {
        return mType;
    }

    String getCallId() {
        return mCallId;
    }

    @Override
    public String getMessageId() {
        return mMessageId;
    }
}
