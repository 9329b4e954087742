/*
 * Builds the data object of an outgoing dial command to one callee and requires an ack. Each read
 * of dataObject assembles a new JSON object from the call type, the audio and video constraints,
 * optional custom items, the capability list and an optional chat channel.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.SendBirdChatOptions
import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.DirectCallRequest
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
    private val sendBirdChatOptions: SendBirdChatOptions?,
) : DirectCallRequest(Constants.CALL, Constants.TYPE_DIAL) {
    override val isAckRequired: Boolean = true

    override val dataObject: JsonObject
        get() = JsonObject().apply {
            addProperty("callee_id", calleeId)
            addProperty("is_video_call", isVideoCall)
            JsonObject().apply {
                addProperty("audio", audioConstraints)
                addProperty("video", videoConstraints)
            }.also {
                // Constraints are always sent, nested as {"audio": bool, "video": bool}, whatever
                // isVideoCall is.
                add("constraints", it)
            }
            customItems?.let {
                // A null map and an empty map both leave out custom_items, so the server is never
                // sent an empty object.
                if (it.isNotEmpty()) {
                    JsonObject().apply {
                        it.forEach { (k, v) ->
                            addProperty(k, v)
                        }
                    }.also { customItemObj ->
                        add("custom_items", customItemObj)
                    }
                }
            }
            val capabilitiesArr = JsonArray().apply {
                capabilities.forEach {
                    // Each capability is written as its toString value, so changing that text
                    // changes what goes on the wire. An empty list still sends an empty array.
                    add(it.toString())
                }
            }
            add("capabilities", capabilitiesArr)
            // sb_chat is added only when both the options and their channelUrl are non-null.
            sendBirdChatOptions?.channelUrl?.let { channelUrl ->
                JsonObject().apply {
                    addProperty("channel_url", channelUrl)
                }.also {
                    add("sb_chat", it)
                }
            }
        }
}
