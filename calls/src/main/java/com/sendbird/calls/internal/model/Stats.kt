/*
 * Helpers that read a WebRTC stats report keyed by report id, plus device network info. Lookups
 * match entries by id prefix and take the first hit, so results depend on the map's iteration
 * order. Ids read from one entry, such as a candidate pair or codec id, are looked up again in the
 * same map. getMos turns jitter, latency and loss into a quality score.
 */
package com.sendbird.calls.internal.model

import android.content.Context
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import org.webrtc.RTCStats

/**
 * Id prefixes matched with startsWith against stats report keys.
 */
private const val INBOUND_AUDIO = "RTCInboundRTPAudioStream"
private const val OUTBOUND_AUDIO = "RTCOutboundRTPAudioStream"
private const val REMOTE_INBOUND_AUDIO = "RTCRemoteInboundRtpAudioStream"
private const val INBOUND_VIDEO = "RTCInboundRTPVideoStream"
private const val RECEIVER_VIDEO = "DEPRECATED_RTCMediaStreamTrack_receiver"
private const val SENDER_VIDEO = "DEPRECATED_RTCMediaStreamTrack_sender"
private const val VIDEO_SOURCE = "RTCVideoSource"
private const val OUTBOUND_VIDEO = "RTCOutboundRTPVideoStream"
private const val REMOTE_INBOUND_VIDEO = "RTCRemoteInboundRtpVideoStream"

/**
 * Timestamp of the first remote-inbound report, or 0.0 when there is none.
 */
internal fun Map<String, RTCStats>.getTimestamp(): Double {
    return this
        .filter { it.key.startsWith("RTCRemoteInbound") }
        .keys
        .firstOrNull()
        ?.let { this[it]?.timestampUs }
        ?: 0.0
}

/**
 * The candidate pair and the local candidate are both looked up by id in this same map.
 */
internal fun Map<String, RTCStats>.getTransportInfo(): TransportInfo? {
    val transports =
        this.filter { it.key.startsWith("RTCTransport") && it.value.members.containsKey("selectedCandidatePairId") }

    // Use the first transport whose selected candidate pair leads to a known local candidate
    transports.forEach { (_, transport) ->
        val selectedCandidatePairId = transport.members["selectedCandidatePairId"] as? String
        val selectedCandidatePair = this[selectedCandidatePairId]

        val localCandidateId = selectedCandidatePair?.members?.get("localCandidateId") as? String
        val localCandidate = this[localCandidateId] ?: return@forEach

        // Members of the wrong type become null fields instead of failing.
        return TransportInfo(
            networkType = localCandidate.members["networkType"] as? String,
            ip = localCandidate.members["ip"] as? String,
            port = localCandidate.members["port"] as? Int,
            protocol = localCandidate.members["protocol"] as? String,
            relayProtocol = localCandidate.members["relayProtocol"] as? String,
            candidateType = localCandidate.members["candidateType"] as? String
        )
    }
    return null
}

/**
 * Empty string when the telephony service is unavailable.
 */
internal fun getNetworkOperator(context: Context): String {
    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    return telephonyManager?.networkOperatorName ?: ""
}

internal fun getWifiLevel(context: Context): Int {
    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    val rssi = wifiManager.connectionInfo.rssi
    // With five levels, the RSSI maps to a signal level from 0 to 4.
    return WifiManager.calculateSignalLevel(rssi, 5)
}

/**
 * Reads codecId from the first inbound stream of the call's media kind, then reads that codec
 * report's mimeType; returns null if either is missing.
 */
internal fun Map<String, RTCStats>.getCodec(isVideoCall: Boolean): String? {
    val codecId = this
        .filter { it.key.startsWith(if (isVideoCall) INBOUND_VIDEO else INBOUND_AUDIO) }
        .entries.firstOrNull()?.value?.members?.get("codecId") as? String
        ?: return null

    return this[codecId]?.members?.get("mimeType") as? String
}

internal fun getMember(
    stats: Map<String, RTCStats>,
    key: String,
    memberId: String,
    kind: String? = null,
    contain: String? = null
): Any? {
    // Entries must match the key prefix and, when kind is given, the kind member; contain then
    // keeps only entries where that member is non-null. Any exception is printed and yields null.
    return try {
        var result = stats.entries
            .filter {
                it.key.startsWith(key) && (kind == null || it.value.members["kind"] == kind)
            }
        if (contain != null) {
            result = result.filter { it.value.members[contain] != null }
        }
        result.firstOrNull()?.value?.members?.get(memberId)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

// Estimates a MOS score from jitter, latency and packet loss via an R-factor
internal fun getMos(jitter: Int, latency: Int, packetsLostRate: Double): Double {
    // Invalid input yields 0.0, which is below the 1.0 floor of valid scores.
    if (jitter < 0 || latency < 0 || packetsLostRate.isNaN()) {
        return 0.0
    }

    // Example: jitter 10 and latency 50 give a delay of 80, under 160, so r = 93.2 - 2 = 91.2;
    // with no loss the score is about 4.37.
    val effectiveDelay = latency + 2.0 * jitter + 10.0
    var r: Double = if (effectiveDelay < 160.0) (93.2
            - effectiveDelay / 40.0) else (93.2 - (effectiveDelay - 120.0) / 10.0
    )
    // Each unit of loss rate costs 2.5 from r.
    r = r - (packetsLostRate * 2.5)
    return if (r < 0.0) {
        1.0
    } else if (r > 100.0) {
        4.5
    } else {
        1.0 + 0.035 * r + 0.000007 * r * (r - 60) * (100 - r)
    }
}
