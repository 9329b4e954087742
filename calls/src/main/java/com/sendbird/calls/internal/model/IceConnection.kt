package com.sendbird.calls.internal.model

import com.sendbird.calls.shadow.com.google.gson.JsonObject

/**
 * The route a connected call took: candidate type, relay protocol, address, port and protocol of
 * the selected local candidate.
 */
internal class IceConnection(
    val candidateType: String,
    val relayProtocol: String,
    val address: String,
    val port: Int,
    val protocol: String
) {
    /**
     * Every field is written under its signalling key; the candidate type goes out as
     * connection_type and the address as ip.
     */
    fun toJson(): JsonObject {
        val jsonObject = JsonObject()
        jsonObject.addProperty("connection_type", candidateType)
        jsonObject.addProperty("relay_protocol", relayProtocol)
        jsonObject.addProperty("ip", address)
        jsonObject.addProperty("port", port)
        jsonObject.addProperty("protocol", protocol)
        return jsonObject
    }
}
