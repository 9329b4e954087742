package com.sendbird.calls

class EnterParams {

    /**
     * Both audio and video start enabled unless turned off before entering.
     */
    internal var videoEnabled = true

    internal var audioEnabled = true

    /**
     * When true, entering makes the server disconnect this user's other devices from the room.
     */
    internal var kickSiblings = false

    fun setAudioEnabled(audioEnabled: Boolean): EnterParams {
        this.audioEnabled = audioEnabled
        return this
    }

    fun setVideoEnabled(videoEnabled: Boolean): EnterParams {
        this.videoEnabled = videoEnabled
        return this
    }

    fun setKickSiblings(kickSiblings: Boolean): EnterParams {
        this.kickSiblings = kickSiblings
        return this
    }
}
