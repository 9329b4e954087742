/*
 * Holds one ICE transport endpoint with every field optional, and converts it either into an
 * IceConnection or into a JSON object keyed by snake_case names.
 */
package com.sendbird.calls.internal.model

import com.sendbird.calls.internal.util.addNullable
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class TransportInfo(
    val networkType: String?,
    val ip: String?,
    val port: Int?,
    val protocol: String?,
    val relayProtocol: String?,
    val candidateType: String?
) {
    fun toIceConnection(): IceConnection {
        // Each null is replaced by an empty string, or 0 for the port, so the IceConnection always
        // receives non-null values.
        return IceConnection(
            candidateType = candidateType ?: "",
            relayProtocol = relayProtocol ?: "",
            address = ip ?: "",
            port = port ?: 0,
            protocol = protocol ?: ""
        )
    }

    fun toJson(): JsonObject {
        return JsonObject().apply {
            addNullable("network_type", networkType)
            addNullable("ip", ip)
            addNullable("port", port)
            addNullable("protocol", protocol)
            addNullable("relay_protocol", relayProtocol)
            addNullable("candidate_type", candidateType)
        }
    }
}
