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
}
