/*
 * Base for acknowledgements parsed by CommandFactory. Command and type are fixed by subclass
 * constructors rather than read from JSON, and version is always 1.
 */
package com.sendbird.calls;

abstract class CallResponse implements ApiResponse, WebSocketResponse {
    private static final int VERSION = 1;
    private String mCommand;
    private String mType;

    CallResponse(String command, String type) {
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
}
