package com.sendbird.calls

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

import java.util.Locale

class RecordingOptions @JvmOverloads constructor(
    /**
     * Required: Recording type for this recording session
     */
    internal val recordingType: RecordingType,
    /**
     * Required: Path of the directory to which specified types of tracks will be saved.
     */
    internal val directoryPath: String,
    /**
     * Optional: Desired file name.
     */
    internal val fileName: String = ""
) {
    enum class RecordingType {
        @SerializedName("remote_audio_and_video")
        REMOTE_AUDIO_AND_VIDEO,
        @SerializedName("remote_audio_only")
        REMOTE_AUDIO_ONLY,
        @SerializedName("local_remote_audios")
        LOCAL_REMOTE_AUDIOS,
        @SerializedName("local_audio_remote_audio_and_video")
        LOCAL_AUDIO_REMOTE_AUDIO_AND_VIDEO,
        @SerializedName("local_audio_and_video_remote_audio")
        LOCAL_AUDIO_AND_VIDEO_REMOTE_AUDIO;

        /**
         * Lowercases the constant name with the root locale, so REMOTE_AUDIO_ONLY gives
         * remote_audio_only, the same text as its serialized name.
         */
        override fun toString(): String {
            return super.toString().lowercase(Locale.ROOT)
        }
    }
}
