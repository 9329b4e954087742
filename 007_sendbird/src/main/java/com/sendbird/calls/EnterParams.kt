package com.sendbird.calls

class EnterParams {

    /**
     * Both audio and video start enabled unless turned off before entering.
     */
    internal var videoEnabled = true

    internal var audioEnabled = true

    fun setAudioEnabled(audioEnabled: Boolean): EnterParams {
        this.audioEnabled = audioEnabled
        return this
    }

    fun setVideoEnabled(videoEnabled: Boolean): EnterParams {
        this.videoEnabled = videoEnabled
        return this
    }
}
