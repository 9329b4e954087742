/*
 * Builds the dial command that starts a direct call to one callee; its dataObject becomes the
 * payload part of the envelope DirectCallRequest wraps around it, and isAckRequired marks that the
 * send expects an acknowledgement.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.SendBirdChatOptions
import com.sendbird.calls.internal.model.Capability
import com.sendbird.calls.shadow.com.google.gson.JsonArray
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class DialRequest(
    private val calleeId: String,
    private val isVideoCall: Boolean,
    private val audioConstraints: Boolean,
    private val videoConstraints: Boolean,
    private val customItems: Map<String, String>?,
    private val capabilities: List<Capability>,
    private val sendBirdChatOptions: SendBirdChatOptions?
) : DirectCallRequest(
    Constants.CALL,
    Constants.TYPE_DIAL
) {
    override val isAckRequired: Boolean = true

    override val dataObject: JsonObject
        get() = with(JsonObject()) {
            addProperty("callee_id", calleeId)
            addProperty("is_video_call", isVideoCall)

            // Constraints are always sent, e.g. audio true and video false give
            // {"audio":true,"video":false}.
            val constraintsObj = JsonObject()
            constraintsObj.addProperty("audio", audioConstraints)
            constraintsObj.addProperty("video", videoConstraints)
            add("constraints", constraintsObj)

            // Custom items are left out entirely when null or empty.
            customItems?.let {
                if (it.isNotEmpty()) {
                    val customItemsObj = JsonObject()
                    it.forEach { (key, value) -> customItemsObj.addProperty(key, value) }
                    add("custom_items", customItemsObj)
                }
            }

            // Capabilities are always sent, as an empty array when the list is empty, each written
            // by its toString.
            val capabilitiesJsonArray = JsonArray()
            capabilities.forEach { capabilitiesJsonArray.add(it.toString()) }
            add("capabilities", capabilitiesJsonArray)

            // sb_chat is added only when options are present and carry a channel URL.
            sendBirdChatOptions?.channelUrl?.let { channelUrl ->
                val sbChatObj = JsonObject()
                sbChatObj.addProperty("channel_url", channelUrl)
                add("sb_chat", sbChatObj)
            }

            this
        }
}
