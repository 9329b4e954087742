package com.sendbird.calls

/**
 * The [DialParams] configures necessary arguments to dial a call.
 * In addition, it is possible to set [CallOptions] for multiple audio and video options.
 */
class DialParams
/**
 * Creates an instance of [DialParams].
 * Any [DialParams] generation functions may throw [IllegalArgumentException]
 *
 * @param calleeId Id of the [User] who should be called.
 */(@get:JvmSynthetic internal val calleeId: String) {
    /**
     * Whether the call to be created is a video call.
     */
    @get:JvmSynthetic
    internal var isVideoCall = false

    /**
     * Options for a call which includes [SendBirdVideoView] for local and remote media, audio, video, dimension information.
     */
    @get:JvmSynthetic
    internal var callOptions = CallOptions()

    /**
     * A Map value that contains the custom items.
     */
    @get:JvmSynthetic
    internal var customItems: Map<String, String>? = null

    /**
     * [SendBirdChatOptions] to set information about the chat.
     */
    @get:JvmSynthetic
    internal var sendBirdChatOptions = SendBirdChatOptions()

    /**
     * Whether the other ongoing calls are put on hold, rather than ended, when this call starts.
     */
    @get:JvmSynthetic
    internal var holdActiveCall = false

    /**
     * Sets the call type to video call or voice call.
     *
     * @param isVideoCall
     *  - `True` to set a call type to video call; `false` to set it to voice call. The initial call type is a voice call.
     * @return This [DialParams] instance for method chaining.
     */
    fun setVideoCall(isVideoCall: Boolean): DialParams {
        // The field starts as false, so a dial is a voice call unless this is set to true.
        this.isVideoCall = isVideoCall
        return this
    }

    /**
     * Sets [CallOptions] for multiple audio and video options.
     * If this method is not specified, default options are set.
     *
     * @param callOptions [CallOptions] to use for a call.
     * @return This [DialParams] instance for method chaining.
     */
    fun setCallOptions(callOptions: CallOptions): DialParams {
        // This replaces the default CallOptions made at construction. The parameter is non-null,
        // so callOptions is never null here, unlike in AcceptParams.
        this.callOptions = callOptions
        return this
    }

    /**
     * Sets a Map value that contains the custom items.
     *
     * @param customItems A Map value that contains the custom items.
     * @return This [DialParams] instance for method chaining.
     */
    fun setCustomItems(customItems: Map<String, String>?): DialParams {
        // Null is accepted and clears earlier items. The map is kept by reference, so a mutable
        // map changed afterwards shows those changes.
        this.customItems = customItems
        return this
    }

    /**
     * Sets [SendBirdChatOptions] to set information about the chat.
     *
     * @param sendBirdChatOptions [SendBirdChatOptions] that associated with chat for a call.
     * @return This [DialParams] instance for method chaining.
     */
    fun setSendBirdChatOptions(sendBirdChatOptions: SendBirdChatOptions): DialParams {
        // This replaces the default SendBirdChatOptions made at construction. The parameter is
        // non-null, so the field is never null.
        this.sendBirdChatOptions = sendBirdChatOptions
        return this
    }

    /**
     * Sets whether the other ongoing calls are put on hold when this call starts. By default they
     * are ended.
     *
     * @param holdActiveCall `True` to hold the other ongoing calls; `false` to end them.
     * @return This [DialParams] instance for method chaining.
     */
    fun setHoldActiveCall(holdActiveCall: Boolean): DialParams {
        this.holdActiveCall = holdActiveCall
        return this
    }
}
