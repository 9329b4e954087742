/*
 * Takes one snapshot of WebRTC audio statistics from the inbound, outbound and remote-inbound
 * audio stream reports. It turns the cumulative loss and receive counters into per-interval deltas
 * by subtracting the previous snapshot's totals. The loss percentage and mean opinion score are
 * derived on each read. Snapshots can be combined: append adds totals, merge keeps the larger
 * total, and both sum the deltas and average jitter and round-trip time weighted by sample counts.
 * toJson writes every field, the derived ones included, under snake_case keys.
 */
package com.sendbird.calls.internal.model

import com.sendbird.calls.internal.util.addNullable
import com.sendbird.calls.internal.util.safeDivide
import com.sendbird.calls.internal.util.safeMax
import com.sendbird.calls.internal.util.safeMinus
import com.sendbird.calls.internal.util.safePlus
import com.sendbird.calls.internal.util.safeTimes
import com.sendbird.calls.shadow.com.google.gson.JsonObject
import java.math.BigInteger
import org.webrtc.RTCStats

internal class AudioStat(stats: Map<String, RTCStats>, previousAudioStat: AudioStat?) {
    /**
     * Number of samples behind jitter and rtt. Each starts at 1 only when its value was present,
     * and update adds the other side's count so later averages stay weighted.
     */
    var jitterCount = 0
    var rttCount = 0

    var codec: String? = null
    var jitter: Int? = null
    var totalPacketsLost: Int? = null
    var packetsLost: Int? = null
    var totalPacketsReceived: Long? = null
    var packetsReceived: Long? = null
    var totalPacketsSent: Long? = null
    var retransmittedPacketsSent: BigInteger? = null
    var rtt: Int? = null

    /**
     * Percent of packets lost in this interval, out of lost plus received. For example, 5 lost and
     * 95 received gives 5 / 100 × 100 = 5.0. The result is null if either delta is null.
     */
    val packetsLostRate: Double?
        get() = packetsLost?.let { packetsLost ->
            (packetsReceived?.let {
                (packetsLost / (packetsLost + it).toDouble()) * 100
            }?.let {
                // Zero lost and zero received gives 0 / 0.0, which is NaN, so that case is
                // reported as 0.0.
                if (it.isNaN()) {
                    0.0
                } else {
                    it
                }
            })
        }

    /**
     * Null unless jitter, rtt and the loss rate are all present. rtt is halved with integer
     * division, so an rtt of 75 is passed as 37.
     */
    val mos: Double?
        get() = jitter?.let { jitter ->
            rtt?.let { rtt ->
                packetsLostRate?.let { packetsLostRate ->
                    getMos(
                        jitter,
                        rtt / 2,
                        packetsLostRate
                    )
                }
            }
        }

    init {
        codec = stats.getCodec(false)
        // Seconds are scaled to milliseconds and truncated to an Int, so 0.0125 becomes 12.
        jitter = (getMember(stats, "RTCInboundRTPAudioStream", "jitter") as Double?)
            ?.let { (it * 1000).toInt() }
        jitterCount = if (jitter == null) 0 else 1

        totalPacketsLost = getMember(stats, "RTCInboundRTPAudioStream", "packetsLost") as Int?
        packetsLost = totalPacketsLost?.let { totalPacketsLost ->
            totalPacketsLost.safeMinus(previousAudioStat?.totalPacketsLost)
        }

        totalPacketsReceived =
            getMember(stats, "RTCInboundRTPAudioStream", "packetsReceived") as Long?
        packetsReceived = totalPacketsReceived?.let { totalPacketsReceived ->
            totalPacketsReceived.safeMinus(previousAudioStat?.totalPacketsReceived)
        }

        totalPacketsSent = getMember(stats, "RTCOutboundRTPAudioStream", "packetsSent") as Long?
        retransmittedPacketsSent =
            getMember(stats, "RTCOutboundRTPAudioStream", "retransmittedPacketsSent") as BigInteger?

        rtt = (getMember(stats, "RTCRemoteInboundRtpAudioStream", "roundTripTime") as Double?)
            ?.let { (it * 1000).toInt() }
        rttCount = if (rtt == null) 0 else 1
    }

    internal fun toJson(): JsonObject {
        val obj = JsonObject().apply {
            addNullable("codec", codec)
            addNullable("jitter", jitter)
            addNullable("total_packets_lost", totalPacketsLost)
            addNullable("packets_lost", packetsLost)
            addNullable("total_packets_received", totalPacketsReceived)
            addNullable("packets_received", packetsReceived)
            addNullable("total_packets_sent", totalPacketsSent)
            addNullable("retransmitted_packets_sent", retransmittedPacketsSent)
            addNullable("rtt", rtt)
            addNullable("packets_lost_rate", packetsLostRate)
            addNullable("mos", mos)
        }
        return obj
    }

    internal fun append(other: AudioStat) {
        update(isMerge = false, other)
    }

    internal fun merge(other: AudioStat) {
        update(isMerge = true, other)
    }

    /**
     * Totals and deltas are combined field by field through the null-tolerant helpers. Jitter and
     * rtt become sample-weighted means in Int arithmetic. For example, jitter 10 over 1 sample
     * merged with jitter 20 over 3 samples gives (10 + 60) / 4.
     */
    private fun update(isMerge: Boolean, other: AudioStat) {
        codec = other.codec ?: codec
        totalPacketsLost =
            if (isMerge) totalPacketsLost.safeMax(other.totalPacketsLost) else totalPacketsLost.safePlus(
                other.totalPacketsLost
            )
        totalPacketsReceived =
            if (isMerge) totalPacketsReceived.safeMax(other.totalPacketsReceived) else totalPacketsReceived.safePlus(
                other.totalPacketsReceived
            )
        totalPacketsSent =
            if (isMerge) totalPacketsSent.safeMax(other.totalPacketsSent) else totalPacketsSent.safePlus(
                other.totalPacketsSent
            )
        retransmittedPacketsSent =
            if (isMerge) retransmittedPacketsSent.safeMax(other.retransmittedPacketsSent) else retransmittedPacketsSent.safePlus(
                other.retransmittedPacketsSent
            )
        packetsLost = packetsLost.safePlus(other.packetsLost)
        packetsReceived = packetsReceived.safePlus(other.packetsReceived)
        jitter =
            (jitter.safeTimes(jitterCount).safePlus(other.jitter.safeTimes(other.jitterCount)))
                .safeDivide(jitterCount + other.jitterCount)
        // Each count is increased only after its average is computed, because the weights above
        // must use the counts from before this update.
        jitterCount += other.jitterCount
        rtt = (rtt.safeTimes(rttCount).safePlus(other.rtt.safeTimes(other.rttCount)))
            .safeDivide(rttCount + other.rttCount)
        rttCount += other.rttCount
    }
}
