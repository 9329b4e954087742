/*
 * Gson-mapped audio and video booleans from a constraints object; a missing key reads as false.
 */
package com.sendbird.calls.internal.model;

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

public class Constraints {
    @SerializedName("audio")
    private boolean mAudio;
    @SerializedName("video")
    private boolean mVideo;

    public boolean getAudioConstraints() {
        return mAudio;
    }

    public boolean getVideoConstraints() {
        return mVideo;
    }
}
