/*
 * Server push of type video on the COMM command, filled in by Gson. isEnabled reports the
 * is_enabled flag and defaults to false when the key is absent.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

class VideoStatusPushCommand extends CallPushCommand {
    private static final String COMMAND = "COMM";
    static final String TYPE = "video";

    @SerializedName("is_enabled")
    private boolean mIsEnabled;

    VideoStatusPushCommand() {
        super(COMMAND, TYPE);
    }

    boolean isEnabled() {
        return mIsEnabled;
    }
}
