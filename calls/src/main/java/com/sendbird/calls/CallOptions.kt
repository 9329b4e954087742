package com.sendbird.calls

/**
 * Options for a call which includes [SendBirdVideoView] for local and remote media, audio, video, dimension information.
 */
class CallOptions {
    /**
     * Any [CallOptions] generation functions may throw [IllegalArgumentException]
     * if invalid parameters are provided.
     */

    /**
     * [SendBirdVideoView] to display user's local video.
     */
    @get:JvmSynthetic
    internal var localVideoView: SendBirdVideoView? = null

    /**
     * [SendBirdVideoView] to display remote user's video.
     */
    @get:JvmSynthetic
    internal var remoteVideoView: SendBirdVideoView? = null

    /**
     * Wheter to enable video when a call is established.
     */
    @get:JvmSynthetic
    internal var videoEnabled = true

    /**
     * Whether to enable audio when a call is established.
     */
    @get:JvmSynthetic
    internal var audioEnabled = true

    /**
     * The video width.
     */
    @get:JvmSynthetic
    internal var videoWidth = 0

    /**
     * The video height.
     */
    @get:JvmSynthetic
    internal var videoHeight = 0

    /**
     * The video FPS.
     */
    @get:JvmSynthetic
    internal var videoFps = 0

    /**
     * Whether to use the front-camera by default. The default value is true.
     *
     * [Related class: SendBirdVideoView]
     */
    @get:JvmSynthetic
    internal var frontCamera = true

    /**
     * Sets [SendBirdVideoView] to display user's local video.
     *
     * @param videoView [SendBirdVideoView] to display local video.
     * @return This [CallOptions] instance for method chaining.
     */
    fun setLocalVideoView(videoView: SendBirdVideoView): CallOptions {
        // The view is kept by reference, not copied. Calling this again replaces the earlier view
        // instead of adding a second one.
        localVideoView = videoView
        return this
    }

    /**
     * Sets [SendBirdVideoView] to display remote user's video.
     *
     * @param videoView [SendBirdVideoView] to display remote video.
     * @return This [CallOptions] instance for method chaining.
     */
    fun setRemoteVideoView(videoView: SendBirdVideoView): CallOptions {
        // As with the local view, the reference is kept and a later call overwrites it, so only
        // the last view set is held.
        remoteVideoView = videoView
        return this
    }

    /**
     * Enable/disable video when new call created.
     *
     * @param videoEnabled Whether to enable video when a call is established.
     * @return This [CallOptions] instance for method chaining.
     */
    fun setVideoEnabled(videoEnabled: Boolean): CallOptions {
        // The field starts as true, so video is on at call setup unless this is called with false.
        // Each call overwrites the last value.
        this.videoEnabled = videoEnabled
        return this
    }

    /**
     * Enable/disable audio when new call created.
     *
     * @param audioEnabled Whether to enable audio when a call is established.
     * @return This [CallOptions] instance for method chaining.
     */
    fun setAudioEnabled(audioEnabled: Boolean): CallOptions {
        // The field starts as true, so audio is on at call setup unless this is called with false.
        this.audioEnabled = audioEnabled
        return this
    }

    /**
     * Whether to use the front-camera by default. The default value is true.
     *
     * [Related class: SendBirdVideoView]
     *
     * @param asDefault A boolean value to make the camera start as the front-camera. `true` to let the camera start as front-facing camera. `false` to let the camera start as rear-facing camera.
     * @return This [CallOptions] instance for method chaining.
     */
    fun setFrontCameraAsDefault(asDefault: Boolean): CallOptions {
        // false picks the rear camera. Without this call the field keeps its default of true,
        // which is the front camera.
        this.frontCamera = asDefault
        return this
    }
}
