/*
 * Builds JSON reports for a direct call from one WebRTC stats snapshot: a common section with
 * call, device and selected ICE transport details, plus audio and video sections whose fields are
 * copied from RTCStats entries picked by key prefix. The audio and video builders read the
 * previous report for the same stream and the current measure count. They turn each spot reading
 * into a running mean, so the means only hold if the caller passes the last report back in on the
 * next measurement. Per-interval packet loss comes from subtracting the previous cumulative
 * counters the caller supplies. getIceConnection reads a common report's transport section back
 * into an IceConnection, and removeSpotValues strips the per-measurement fields in place.
 */
package com.sendbird.calls.internal.util

import android.content.Context
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import com.sendbird.calls.DirectCallUserRole
import com.sendbird.calls.internal.model.IceConnection
import com.sendbird.calls.shadow.com.google.gson.JsonObject
import kotlin.jvm.JvmStatic
import org.webrtc.RTCStats

internal object RtcStatsUtils {
    /**
     * Assembles the common section. call_id and role go through string templates, so a null callId
     * or role is written as the text "null" rather than left out.
     */
    @JvmStatic
    fun getCommonStats(
        context: Context,
        rtcStatsMap: Map<String, RTCStats>,
        appId: String,
        callId: String?,
        callerId: String,
        calleeId: String,
        role: DirectCallUserRole?,
        isVideoCall: Boolean,
        measureCount: Int,
        measureInterval: Int
    ): JsonObject {
        return JsonObject().apply {
            addProperty("webrtc_timestamp", getTimestamp(rtcStatsMap))
            addProperty("device_timestamp", System.currentTimeMillis())
            // network_type here follows only the transport entry keyed exactly RTCTransport_0_1,
            // while transport_info below scans every key starting with RTCTransport.
            addProperty("network_type", getNetworkType(rtcStatsMap))
            add("transport_info", getTransportInfo(rtcStatsMap))
            addProperty("app_id", appId)
            addProperty("call_id", "$callId")
            addProperty("role", "$role")
            addProperty("is_video_call", isVideoCall)
            addProperty("caller_id", callerId)
            addProperty("callee_id", calleeId)
            addProperty("network_operator_name", getNetworkOperatorName(context))
            addProperty("wifi_signal_level", getWifiLevel(context))
            // The measure count and interval are nested under metadata rather than set at the top
            // level.
            add("metadata", JsonObject().apply {
                addProperty("measure_count", measureCount)
                addProperty("measure_interval", measureInterval)
            })
        }
    }

    /**
     * Returns the timestampUs of the first entry, in the map's iteration order, whose key does not
     * start with RTCRemoteInbound. It returns 0.0 when the map is empty or holds only such
     * entries.
     */
    private fun getTimestamp(rtcStatsMap: Map<String, RTCStats>): Double {
        for ((key, rtcStats) in rtcStatsMap) {
            if (!key.startsWith("RTCRemoteInbound")) {
                return rtcStats.timestampUs
            }
        }
        return 0.0
    }

    @JvmStatic
    fun getIceConnection(commonStats: JsonObject): IceConnection? {
        if (!commonStats.has("transport_info")) return null

        val transportInfo = commonStats["transport_info"]?.asJsonObject
        return IceConnection(
            transportInfo?.get("candidate_type")?.asString ?: "",
            transportInfo?.get("relay_protocol")?.asString ?: "",
            transportInfo?.get("ip")?.asString ?: "",
            transportInfo?.get("port")?.asInt ?: 0,
            transportInfo?.get("protocol")?.asString ?: ""
        )
    }

    /**
     * For each transport entry that names a selected candidate pair, follows pair, then
     * localCandidateId, then the local candidate's stats, and copies its fields. A broken link
     * skips that transport through return@forEach. If several transports qualify, a later one
     * overwrites the same properties. Each field is copied only when its value has the expected
     * type, so a port that is not an Int is left out.
     */
    private fun getTransportInfo(rtcStatsMap: Map<String, RTCStats>): JsonObject {
        return JsonObject().apply {
            rtcStatsMap.filterKeys { key ->
                key.startsWith("RTCTransport")
            }.forEach { (_, rtcStats) ->
                if (rtcStats.members.containsKey("selectedCandidatePairId")) {
                    val selectedCandidatePairId = rtcStats.members["selectedCandidatePairId"] as? String
                    // When the pair id is absent or not a String, the lookup key is null and the
                    // map gives no entry, so the chain ends at the elvis below.
                    val selectedCandidateStat = rtcStatsMap[selectedCandidatePairId]
                    val localCandidateId = selectedCandidateStat?.members?.get("localCandidateId") as? String
                    val localCandidateStat = rtcStatsMap[localCandidateId] ?: return@forEach

                    (localCandidateStat.members["networkType"] as? String)?.let {
                        addProperty("network_type", it)
                    }

                    (localCandidateStat.members["ip"] as? String)?.let {
                        addProperty("ip", it)
                    }

                    (localCandidateStat.members["port"] as? Int)?.let {
                        addProperty("port", it)
                    }

                    (localCandidateStat.members["protocol"] as? String)?.let {
                        addProperty("protocol", it)
                    }

                    (localCandidateStat.members["relayProtocol"] as? String)?.let {
                        addProperty("relay_protocol", it)
                    }

                    (localCandidateStat.members["candidateType"] as? String)?.let {
                        addProperty("candidate_type", it)
                    }
                }
            }
        }
    }

    /**
     * Fills audio fields from inbound, outbound and remote-inbound audio entries, then derives
     * loss and MOS figures from them. Cumulative counters come straight from WebRTC, while rates
     * and packets_lost are computed against the prev* totals the caller passes in.
     */
    @JvmStatic
    fun getAudioStreamStats(
        audioStreamStats: JsonObject?,
        currentStatsMeasureCount: Int,
        rtcStatsMap: Map<String, RTCStats>,
        prevTotalPacketsReceived: Long,
        prevTotalPacketsLost: Int
    ): JsonObject {
        return JsonObject().apply {
            // Averaged values are running means over all measurements so far
            val prevAverageCount = currentStatsMeasureCount - 1

            for ((key, rtcStats) in rtcStatsMap) {
                when {
                    key.startsWith("RTCInboundRTPAudioStream") -> {
                        val members = rtcStats.members
                        // The codec is the mimeType of the stats entry whose key equals this
                        // stream's codecId.
                        val codec = rtcStatsMap[members["codecId"]]?.members?.get("mimeType")
                        addNullable("codec", codec)
                        // The raw jitter, in seconds, is written here, and the key is written
                        // again below with the millisecond mean when jitter is a Double.
                        addNullable("jitter", members["jitter"])
                        (members["jitter"] as? Double)?.let {
                            // Converts seconds to milliseconds, for example 0.012 becomes 12.0.
                            var spotJitter = it.times(1000).toFloat()
                            addNullable("spot_jitter", spotJitter)
                            // Example: previous mean 10, count 3, spot 13 gives (10 × 2 + 13) / 3
                            // = 11.
                            audioStreamStats?.get("jitter")?.also { jitter ->
                                spotJitter = (jitter.asFloat * prevAverageCount + spotJitter) / currentStatsMeasureCount
                            }
                            addNullable("jitter", spotJitter)
                        }
                        addNullable("total_packets_lost", members["packetsLost"])
                        addNullable("total_packets_received", members["packetsReceived"])
                    }
                    key.startsWith("RTCOutboundRTPAudioStream") -> {
                        val members = rtcStats.members
                        addNullable("total_packets_sent", members["packetsSent"])
                        addNullable("retransmitted_packets_sent", members["retransmittedPacketsSent"])
                    }
                    key.startsWith("RTCRemoteInboundRtpAudioStream") -> {
                        val members = rtcStats.members
                        (members["roundTripTime"] as? Double)?.let {
                            // Seconds to whole milliseconds, truncating, so 0.0456 becomes 45.
                            var spotRtt = it.times(1000).toInt()
                            addNullable("spot_rtt", spotRtt)
                            // The mean is truncated to Int as well. Previous 40, count 2, spot 45
                            // gives 42.5, stored as 42.
                            audioStreamStats?.get("rtt")?.also { rtt ->
                                spotRtt = ((rtt.asFloat * prevAverageCount + spotRtt) / currentStatsMeasureCount).toInt()
                            }
                            addNullable("rtt", spotRtt)
                        }
                    }
                }
            }

            // Both cumulative counters come from the inbound audio entry, so none of the loss
            // figures appear without it.
            if (has("total_packets_lost") && has("total_packets_received")) {
                // jitter and rtt feed the MOS. Without a remote-inbound RTT, the interval loss
                // rate, packets_lost and MOS are all skipped.
                if (has("jitter") && has("rtt")) {
                    // Interval deltas: lost 12 against a previous 10 gives 2, and received 1000
                    // against 900 gives 100. The rate is 2 / 102 × 100 ≈ 1.96.
                    val packetsLost = get("total_packets_lost").asInt - prevTotalPacketsLost
                    val packetsReceived = get("total_packets_received").asLong - prevTotalPacketsReceived
                    var packetsLostRate = packetsLost.toDouble() / (packetsLost + packetsReceived) * 100
                    // When both deltas are zero the division is 0/0, and the resulting NaN is
                    // reported as 0.0.
                    packetsLostRate = if (packetsLostRate.isNaN()) 0.0 else packetsLostRate
                    var spotPacketsLostRate = packetsLostRate
                    addProperty("spot_packets_lost_rate", spotPacketsLostRate)
                    audioStreamStats?.get("packets_lost_rate")?.also { rate ->
                        spotPacketsLostRate =
                            (rate.asFloat * prevAverageCount + spotPacketsLostRate) / currentStatsMeasureCount
                    }
                    addProperty("packets_lost_rate", spotPacketsLostRate)
                    // packets_lost accumulates the interval losses across reports. The first
                    // report, or one without the key, starts from this interval's count. The elvis
                    // branch runs only when the lookup is null, because also returns the present
                    // element.
                    audioStreamStats?.get("packets_lost")?.also { count ->
                        addProperty("packets_lost", count.asInt + packetsLost)
                    } ?: addProperty("packets_lost", packetsLost)

                    // The stored jitter and RTT are running means truncated to Int. Half the RTT
                    // stands in as one-way latency, and the loss rate is the interval spot value,
                    // not its mean.
                    var mos = getMos(
                        get("jitter").asInt,
                        get("rtt").asInt / 2,
                        packetsLostRate
                    )
                    addProperty("spot_mos", mos)
                    audioStreamStats?.get("mos")?.also { mosJson ->
                        mos = (mosJson.asFloat * prevAverageCount + mos) / currentStatsMeasureCount
                    }
                    addProperty("mos", mos)
                }

                // Lifetime rate from the cumulative counters with no previous subtraction. 12 lost
                // and 1000 received gives 12 / 1012 × 100 ≈ 1.19.
                var totalPacketsLostRate = get("total_packets_lost").asInt
                    .toDouble() / (get("total_packets_lost").asInt + get("total_packets_received").asLong) * 100
                totalPacketsLostRate = if (totalPacketsLostRate.isNaN()) 0.0 else totalPacketsLostRate
                addProperty("total_packets_lost_rate", totalPacketsLostRate)
            }
        }
    }

    /**
     * Follows the same spot-and-mean scheme as the audio builder with video entries. It differs in
     * three ways: RTT is reported without averaging, packets_received is accumulated alongside
     * packets_lost, and the loss figures do not depend on RTT or jitter.
     */
    @JvmStatic
    fun getVideoStreamStats(
        videoStreamStats: JsonObject?,
        currentStatsMeasureCount: Int,
        rtcStatsMap: Map<String, RTCStats>,
        prevTotalPacketsReceived: Long,
        prevTotalPacketsLost: Int
    ): JsonObject {
        return JsonObject().apply {
            // Averaged values are running means over all measurements so far
            val prevAverageCount = currentStatsMeasureCount - 1

            for ((key, rtcStats) in rtcStatsMap) {
                when {
                    key.startsWith("RTCInboundRTPVideoStream") -> {
                        val members = rtcStats.members
                        val codec = rtcStatsMap[members["codecId"]]?.members?.get("mimeType")
                        addNullable("codec", codec)
                        addNullable("fir_count", members["firCount"])
                        addNullable("pli_count", members["pliCount"])
                        addNullable("nack_count", members["nackCount"])
                        addNullable("qp_sum", members["qpSum"])
                        addNullable("bytes_received", members["bytesReceived"])
                        addNullable("total_packets_received", members["packetsReceived"])
                        addNullable("header_bytes_received", members["headerBytesReceived"])
                        addNullable("total_packets_lost", members["packetsLost"])
                        addNullable("frames_decoded", members["framesDecoded"])
                        addNullable("key_frames_decoded", members["keyFramesDecoded"])
                        addNullable("total_inter_frame_delay", members["totalInterFrameDelay"])
                        addNullable("total_squared_inter_frame_delay", members["totalSquaredInterFrameDelay"])
                        addNullable("total_decode_time", members["totalDecodeTime"])
                    }
                    key.startsWith("RTCMediaStreamTrack_receiver") -> {
                        val members = rtcStats.members
                        // continue moves the for loop to the next entry, so audio tracks under the
                        // same key prefix are skipped.
                        if (members["kind"] != "video") continue

                        // The spot value is stored as read. The mean is a Float computed with the
                        // current value taken as a Long, so previous 640, count 2, current 1280
                        // gives 960.0.
                        var spotReceivedFrameWidth: Any? = members["frameWidth"]
                        addNullable("spot_received_frame_width", spotReceivedFrameWidth)
                        videoStreamStats?.get("received_frame_width")?.also { frameWidth ->
                            spotReceivedFrameWidth =
                                (frameWidth.asFloat * prevAverageCount + spotReceivedFrameWidth as Long) / currentStatsMeasureCount
                        }
                        addNullable("received_frame_width", spotReceivedFrameWidth)

                        var spotReceivedFrameHeight: Any? = members["frameHeight"]
                        addNullable("spot_received_frame_height", spotReceivedFrameHeight)
                        videoStreamStats?.get("received_frame_height")?.also { frameHeight ->
                            spotReceivedFrameHeight =
                                (frameHeight.asFloat * prevAverageCount + spotReceivedFrameHeight as Long) / currentStatsMeasureCount
                        }
                        addNullable("received_frame_height", spotReceivedFrameHeight)

                        addNullable("frames_received", members["framesReceived"])
                        addNullable("frames_dropped", members["framesDropped"])
                        addNullable("freeze_count", members["freezeCount"])
                        addNullable("pause_count", members["pauseCount"])
                        addNullable("jitter_buffer_delay", members["jitterBufferDelay"])
                        addNullable("jitter_buffer_emitted_count", members["jitterBufferEmittedCount"])
                        addNullable("total_freezes_duration", members["totalFreezesDuration"])
                        addNullable("total_pauses_duration", members["totalPausesDuration"])
                        addNullable("total_frames_duration", members["totalFramesDuration"])
                        addNullable("sum_of_squared_frames_duration", members["sumOfSquaredFramesDuration"])
                    }
                    key.startsWith("RTCMediaStreamTrack_sender") -> {
                        val members = rtcStats.members
                        if (members["kind"] != "video") continue

                        // Sent dimensions follow the same pattern as received ones, keyed under
                        // sent_ names.
                        var spotSentFrameWidth: Any? = members["frameWidth"]
                        addNullable("spot_sent_frame_width", spotSentFrameWidth)
                        videoStreamStats?.get("sent_frame_width")?.also { frameWidth ->
                            spotSentFrameWidth =
                                (frameWidth.asFloat * prevAverageCount + spotSentFrameWidth as Long) / currentStatsMeasureCount
                        }
                        addNullable("sent_frame_width", spotSentFrameWidth)

                        var spotSentFrameHeight: Any? = members["frameHeight"]
                        addNullable("spot_sent_frame_height", spotSentFrameHeight)
                        videoStreamStats?.get("sent_frame_height")?.also { frameHeight ->
                            spotSentFrameHeight =
                                (frameHeight.asFloat * prevAverageCount + spotSentFrameHeight as Long) / currentStatsMeasureCount
                        }
                        addNullable("sent_frame_height", spotSentFrameHeight)
                    }
                    key.startsWith("RTCVideoSource") -> {
                        val members = rtcStats.members
                        // Capture source dimensions and frame rate are each averaged the same way
                        // as the frame sizes above.
                        var spotVideoSourceWidth: Any? = members["width"]
                        addNullable("spot_video_source_width", spotVideoSourceWidth)
                        videoStreamStats?.get("video_source_width")?.also { width ->
                            spotVideoSourceWidth =
                                (width.asFloat * prevAverageCount + spotVideoSourceWidth as Long) / currentStatsMeasureCount
                        }
                        addNullable("video_source_width", spotVideoSourceWidth)

                        var spotVideoSourceHeight: Any? = members["height"]
                        addNullable("spot_video_source_height", spotVideoSourceHeight)
                        videoStreamStats?.get("video_source_height")?.also { height ->
                            spotVideoSourceHeight =
                                (height.asFloat * prevAverageCount + spotVideoSourceHeight as Long) / currentStatsMeasureCount
                        }
                        addNullable("video_source_height", spotVideoSourceHeight)

                        var spotVideoSourceFramesPerSecond: Any? = members["framesPerSecond"]
                        addNullable("spot_video_source_frames_per_second", spotVideoSourceFramesPerSecond)
                        videoStreamStats?.get("video_source_frames_per_second")?.also { frames ->
                            spotVideoSourceFramesPerSecond =
                                (frames.asFloat * prevAverageCount + spotVideoSourceFramesPerSecond as Long) / currentStatsMeasureCount
                        }
                        addNullable("video_source_frames_per_second", spotVideoSourceFramesPerSecond)
                    }
                    key.startsWith("RTCOutboundRTPVideoStream") -> {
                        val members = rtcStats.members
                        addNullable("total_packets_sent", members["packetsSent"])
                        addNullable("retransmitted_packets_sent", members["retransmittedPacketsSent"])
                        addNullable("quality_limitation_reason", members["qualityLimitationReason"])
                        addNullable("quality_limitation_resolution_changes", members["qualityLimitationResolutionChanges"])
                    }
                    key.startsWith("RTCRemoteInboundRtpVideoStream") -> {
                        val members = rtcStats.members
                        (members["roundTripTime"] as? Double)?.let {
                            // RTT in whole milliseconds for this measurement only, with no running
                            // mean.
                            addNullable("rtt", it.times(1000).toInt())
                        }
                    }
                }
            }

            if (has("total_packets_lost") && has("total_packets_received")) {
                // Same interval delta as in the audio builder, with the same prev* arguments
                // supplying the last cumulative totals.
                val packetsLost = get("total_packets_lost").asInt - prevTotalPacketsLost
                val packetsReceived = get("total_packets_received").asLong - prevTotalPacketsReceived
                var packetsLostRate = packetsLost.toDouble() / (packetsLost + packetsReceived) * 100
                packetsLostRate = if (packetsLostRate.isNaN()) 0.0 else packetsLostRate

                videoStreamStats?.get("packets_lost")?.also { count ->
                    addProperty("packets_lost", count.asInt + packetsLost)
                } ?: addProperty("packets_lost", packetsLost)
                // packets_received sums the previous report's value with this interval's Long
                // delta, so its result is a Long.
                videoStreamStats?.get("packets_received")?.also { count ->
                    addProperty("packets_received", count.asInt + packetsReceived)
                } ?: addProperty("packets_received", packetsReceived)

                var spotPacketsLostRate = packetsLostRate
                addProperty("spot_packets_lost_rate", spotPacketsLostRate)
                videoStreamStats?.get("packets_lost_rate")?.also { rate ->
                    spotPacketsLostRate =
                        (rate.asFloat * prevAverageCount + spotPacketsLostRate) / currentStatsMeasureCount
                }
                addProperty("packets_lost_rate", spotPacketsLostRate)

                // Lifetime loss rate from cumulative counters, with 0/0 reported as 0.0.
                var totalPacketsLostRate = get("total_packets_lost").asInt
                    .toDouble() / (get("total_packets_lost").asInt + get("total_packets_received").asLong) * 100
                totalPacketsLostRate = if (totalPacketsLostRate.isNaN()) 0.0 else totalPacketsLostRate
                addProperty("total_packets_lost_rate", totalPacketsLostRate)
            }
        }
    }

    /**
     * Removes, in place, every spot_ key the two builders write, leaving the running means and
     * counters. Either argument may be null.
     */
    @JvmStatic
    fun removeSpotValues(
        audioStreamStats: JsonObject?,
        videoStreamStats: JsonObject?
    ) {
        audioStreamStats?.remove("spot_jitter")
        audioStreamStats?.remove("spot_rtt")
        audioStreamStats?.remove("spot_packets_lost_rate")
        audioStreamStats?.remove("spot_mos")

        videoStreamStats?.remove("spot_received_frame_width")
        videoStreamStats?.remove("spot_received_frame_height")
        videoStreamStats?.remove("spot_sent_frame_width")
        videoStreamStats?.remove("spot_sent_frame_height")
        videoStreamStats?.remove("spot_video_source_width")
        videoStreamStats?.remove("spot_video_source_height")
        videoStreamStats?.remove("spot_video_source_frames_per_second")
        videoStreamStats?.remove("spot_packets_lost_rate")
    }

    /**
     * Walks the same transport, candidate pair and local candidate chain as getTransportInfo, but
     * only from the fixed key. It returns "" at the first missing or non-String link.
     */
    private fun getNetworkType(rtcStatsMap: Map<String, RTCStats>): String {
        val transport = rtcStatsMap["RTCTransport_0_1"] ?: return ""
        val selectedCandidatePairId = transport.members["selectedCandidatePairId"] as? String ?: return ""
        val selectedCandidatePairStat = rtcStatsMap[selectedCandidatePairId] ?: return ""
        val localCandidateId = selectedCandidatePairStat.members?.get("localCandidateId") as? String ?: return ""
        val localCandidateStat = rtcStatsMap[localCandidateId] ?: return ""
        return localCandidateStat.members?.get("networkType") as? String ?: ""
    }

    private fun getNetworkOperatorName(context: Context): String {
        // Yields "" when the service is not a TelephonyManager.
        return (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperatorName ?: ""
    }

    private fun getWifiLevel(context: Context): Int {
        // Buckets the current Wi-Fi connection's RSSI into 5 levels, 0 through 4.
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        return WifiManager.calculateSignalLevel(wifiInfo.rssi, 5)
    }

    // Estimates a MOS score from jitter, latency and packet loss via an R-factor
    private fun getMos(jitter: Int, latency: Int, packetLossRate: Double): Double {
        // Invalid input yields 0.0, which is below the 1.0 floor of any computed score.
        if (jitter < 0 || latency < 0 || packetLossRate.isNaN()) return 0.0

        // Latency plus twice the jitter plus 10. Latency 40 and jitter 10 give 70.
        val effectiveLatency = (latency + jitter * 2 + 10).toDouble()
        // Below 160 the penalty is mild: 93.2 − 70 / 40 = 91.45. Above it the slope is steeper: at
        // 200 it gives 93.2 − 8 = 85.2.
        var rFactor = if (effectiveLatency < 160) {
            93.2 - (effectiveLatency / 40)
        } else {
            93.2 - ((effectiveLatency - 120) / 10)
        }
        // Each percent of loss removes 2.5 points, so 2% turns 91.45 into 86.45.
        rFactor -= (packetLossRate * 2.5)
        // The score is clamped: an R below 0 maps to 1.0 and an R of 100 or more maps to 4.5.
        return if (rFactor < 0) {
            1.0
        } else if (rFactor >= 100){
            4.5
        } else {
            // Cubic mapping from R to score. R 86.45 gives 1 + 3.026 + 0.000007 × 86.45 × 26.45 ×
            // 13.55 ≈ 4.24.
            1 + (0.035) * rFactor + (.000007) * rFactor * (rFactor - 60) * (100 - rFactor)
        }
    }
}
