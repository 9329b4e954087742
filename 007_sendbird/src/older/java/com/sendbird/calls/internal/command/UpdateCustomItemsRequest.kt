/*
 * Builds the session-token PUT request that writes a call's custom items. The JSON body is rebuilt
 * from the map each time payload is read.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class UpdateCustomItemsRequest(callId: String, private val customItems: Map<String, String>) : ApiRequest {

    override val url: String = "/v1/direct_calls/$callId/custom_items"

    override val method = ApiRequest.HttpRequestMethod.PUT

    override val shortLivedToken: String?
        get() = super.shortLivedToken

    override val isSessionTokenRequired = true

    override val payload: String
        get() {
            val payloadObj = JsonObject()

            // An empty map leaves out the custom_items key, so the body then carries only the mode
            // field.
            if (customItems.isNotEmpty()) {
                val customItemsObj = JsonObject()
                for ((key, value) in customItems) {
                    customItemsObj.addProperty(key, value)
                }

                payloadObj.add("custom_items", customItemsObj)
            }

            // The mode is added whether or not any items were given.
            payloadObj.addProperty("mode", "upsert")

            return CommandFactory.gson.toJson(payloadObj)
        }
}
