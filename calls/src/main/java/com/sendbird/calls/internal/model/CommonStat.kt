/*
 * Takes one snapshot of call-wide metrics when it is built: WebRTC timestamp, transport info and
 * network type from the stats map, plus the device clock, app id, carrier name and Wi-Fi level.
 * toJson writes these values, together with the call details passed in, into a JsonObject. Because
 * every value is computed in the constructor, each new sample needs a new instance.
 */
package com.sendbird.calls.internal.model

import android.content.Context
import com.sendbird.calls.DirectCallUserRole
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.internal.util.addNullable
import com.sendbird.calls.shadow.com.google.gson.JsonObject
import org.webrtc.RTCStats

internal class CommonStat(context: Context, stats: Map<String, RTCStats>,
                          val callId: String?, val isVideoCall: Boolean?, val callerId: String?,
                          val calleeId: String?, val role: DirectCallUserRole?) {
    val webrtcTimestamp: Double = stats.getTimestamp()
    val deviceTimestamp: Long = System.currentTimeMillis()
    val transportInfo = stats.getTransportInfo()
    /**
     * This falls back to an empty string when transport info or its type is missing.
     */
    val networkType = transportInfo?.networkType.orEmpty()
    val appId = SendBirdCall.applicationId
    val networkOperatorName = getNetworkOperator(context)
    val wifiSignalLevel = getWifiLevel(context)

    internal fun toJson() : JsonObject {
        return JsonObject().apply {
            addNullable("webrtc_timestamp", webrtcTimestamp)
            addNullable("device_timestamp", deviceTimestamp)
            addNullable("transport_info", transportInfo?.toJson())
            addNullable("network_type", networkType)
            addNullable("app_id", appId)
            addNullable("call_id", callId)
            // The role is written through its toString form.
            addNullable("role", role?.toString())
            addNullable("is_video_call", isVideoCall)
            addNullable("caller_id", callerId)
            addNullable("callee_id", calleeId)
            addNullable("network_operator_name", networkOperatorName)
            addNullable("wifi_signal_level", wifiSignalLevel)
        }
    }
}
