package com.sendbird.calls

/**
 * To provide [CallOptions] for [AcceptParams] before accepting a call.
 */
class AcceptParams {
    /**
     * Any [AcceptParams] generation functions may throw [IllegalArgumentException]
     * if invalid parameters are provided.
     */

    @get:JvmSynthetic
    internal var callOptions: CallOptions? = null

    /**
     * Whether the other ongoing calls are put on hold, rather than ended, when this call starts.
     */
    @get:JvmSynthetic
    internal var holdActiveCall = false

    /**
     * Sets [CallOptions] for multiple audio and video options such as the specified device to used for camera.
     * If this method is not specified, default options are set.
     *
     * [Related class: CallOptions]
     * @param callOptions [CallOptions] to use for a call.
     * @return This [AcceptParams] instance for method chaining.
     */

    fun setCallOptions(callOptions: CallOptions): AcceptParams {
        // The options start as null and stay null until this is called, so unset means default
        // options. The instance is stored by reference, so later changes to it are still seen
        // here.
        this.callOptions = callOptions
        return this
    }

    /**
     * Sets whether the other ongoing calls are put on hold when this call starts. By default they
     * are ended.
     *
     * @param holdActiveCall `True` to hold the other ongoing calls; `false` to end them.
     * @return This [AcceptParams] instance for method chaining.
     */
    fun setHoldActiveCall(holdActiveCall: Boolean): AcceptParams {
        this.holdActiveCall = holdActiveCall
        return this
    }
}
