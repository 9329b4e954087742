package com.sendbird.calls.internal.model

import com.sendbird.calls.shadow.com.google.gson.JsonObject
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * State of the remote party of a call, sent with missed signals (signal_snapshot). A
 * recordingSnapshot is present only while the remote party records.
 */
internal class DirectCallSnapshot {
    @SerializedName("is_audio_enabled")
    var isAudioEnabled: Boolean = false
        private set

    @SerializedName("is_video_enabled")
    var isVideoEnabled: Boolean = false
        private set

    @SerializedName("custom_item_snapshot")
    var customItemSnapshot: CustomItemSnapshot? = null
        private set

    @SerializedName("recording_snapshot")
    var recordingSnapshot: JsonObject? = null
        private set
}
