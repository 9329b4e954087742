/*
 * Captures one sample of video call statistics from a map of WebRTC stats. It reads each value
 * from the inbound RTP, receiver and sender track, video source, outbound RTP and remote inbound
 * RTP entries. Received and lost packet counts are also kept as deltas against the previous sample
 * passed in, and a getter derives a loss percentage from the totals. Instances are combined in
 * place through append (sums) or merge (maxima), both of which route into one private update. The
 * sizes, frame rate and rtt are averaged instead, with per-field sample counts that update carries
 * forward. toJson writes the current values, possibly already combined, under snake_case keys.
 */
package com.sendbird.calls.internal.model

import com.sendbird.calls.internal.util.addNullable
import com.sendbird.calls.internal.util.safeDivide
import com.sendbird.calls.internal.util.safeMax
import com.sendbird.calls.internal.util.safeMinus
import com.sendbird.calls.internal.util.safePlus
import com.sendbird.calls.internal.util.safeTimes
import com.sendbird.calls.shadow.com.google.gson.JsonObject
import org.webrtc.RTCStats
import java.math.BigInteger

/**
 * Holds one sample of video statistics read from a map of RTCStats, with per-interval deltas taken
 * against previousVideoStat.
 */
internal class VideoStat(
    stats: Map<String, RTCStats>,
    private val previousVideoStat: VideoStat?
) {

    /**
     * codec is read through getCodec rather than getMember. Unlike the counters, it is never
     * summed, maxed or averaged later; update() only replaces it.
     */
    var codec = stats.getCodec(true)
    /**
     * Each cast lets null through but throws ClassCastException if the member has another type, so
     * each type must match what that stats member carries.
     */
    var firCount = getMember(stats, "RTCInboundRTPVideoStream", "firCount") as Long?
    var pliCount = getMember(stats, "RTCInboundRTPVideoStream", "pliCount") as Long?
    var nackCount = getMember(stats, "RTCInboundRTPVideoStream", "nackCount") as Long?
    var qpSum = getMember(stats, "RTCInboundRTPVideoStream", "qpSum") as BigInteger?
    var bytesReceived = getMember(stats, "RTCInboundRTPVideoStream", "bytesReceived") as BigInteger?
    var totalPacketsReceived = getMember(stats, "RTCInboundRTPVideoStream", "packetsReceived") as Long?
    var packetsReceived = totalPacketsReceived?.safeMinus(previousVideoStat?.totalPacketsReceived)
    var headerBytesReceived = getMember(stats, "RTCInboundRTPVideoStream", "headerBytesReceived") as BigInteger?
    var totalPacketsLost = getMember(stats, "RTCInboundRTPVideoStream", "packetsLost") as Int?
    var packetsLost = totalPacketsLost?.safeMinus(previousVideoStat?.totalPacketsLost)
    /**
     * From here to totalDecodeTime the values are running totals from the inbound RTP entry.
     * Unlike the packet counts, they get no per-interval delta field, so toJson reports them only
     * as totals.
     */
    var framesDecoded = getMember(stats, "RTCInboundRTPVideoStream", "framesDecoded") as Long?
    var keyFramesDecoded = getMember(stats, "RTCInboundRTPVideoStream", "keyFramesDecoded") as Long?
    var totalInterFrameDelay = getMember(stats, "RTCInboundRTPVideoStream", "totalInterFrameDelay") as Double?
    var totalSquaredInterFrameDelay = getMember(stats, "RTCInboundRTPVideoStream", "totalSquaredInterFrameDelay") as Double?
    var totalDecodeTime = getMember(stats, "RTCInboundRTPVideoStream", "totalDecodeTime") as Double?
    var receivedFrameWidth = getMember(stats, "RTCMediaStreamTrack_receiver", "frameWidth", "video") as Long?
    var receivedFrameWidthCount = if (receivedFrameWidth == null) 0 else 1
    /**
     * Width and height are sampled separately, each with its own count. One can be present while
     * the other is missing, and each average counts only its own samples.
     */
    var receivedFrameHeight = getMember(stats, "RTCMediaStreamTrack_receiver", "frameHeight", "video") as Long?
    var receivedFrameHeightCount = if (receivedFrameHeight == null) 0 else 1
    /**
     * The receiver track members pass a fourth argument, "video", to getMember; the inbound RTP,
     * video source and outbound members do not.
     */
    var framesReceived = getMember(stats, "RTCMediaStreamTrack_receiver", "framesReceived", "video") as Long?
    var framesDropped = getMember(stats, "RTCMediaStreamTrack_receiver", "framesDropped", "video") as Long?
    var freezeCount = getMember(stats, "RTCMediaStreamTrack_receiver", "freezeCount", "video") as Long?
    var pauseCount = getMember(stats, "RTCMediaStreamTrack_receiver", "pauseCount", "video") as Long?
    var jitterBufferDelay = getMember(stats, "RTCMediaStreamTrack_receiver", "jitterBufferDelay", "video") as Double?
    var jitterBufferEmittedCount = getMember(stats, "RTCMediaStreamTrack_receiver", "jitterBufferEmittedCount", "video") as BigInteger?
    var totalFreezesDuration = getMember(stats, "RTCMediaStreamTrack_receiver", "totalFreezesDuration", "video") as Double?
    var totalPausesDuration = getMember(stats, "RTCMediaStreamTrack_receiver", "totalPausesDuration", "video") as Double?
    var totalFramesDuration = getMember(stats, "RTCMediaStreamTrack_receiver", "totalFramesDuration", "video") as Double?
    var sumOfSquaredFramesDuration = getMember(stats, "RTCMediaStreamTrack_receiver", "sumOfSquaredFramesDuration", "video") as Double?
    var sentFrameWidth = getMember(stats, "RTCMediaStreamTrack_sender", "frameWidth", "video") as Long?
    var sentFrameWidthCount = if (sentFrameWidth == null) 0 else 1
    var sentFrameHeight = getMember(stats, "RTCMediaStreamTrack_sender", "frameHeight", "video") as Long?
    var sentFrameHeightCount = if (sentFrameHeight == null) 0 else 1
    /**
     * Every ...Count field is 1 when its sample was present and 0 when not; update() adds them up
     * so each sampled value stays a mean weighted by how many samples fed it.
     */
    var videoSourceWidth = getMember(stats, "RTCVideoSource", "width") as Long?
    var videoSourceWidthCount = if (videoSourceWidth == null) 0 else 1
    var videoSourceHeight = getMember(stats, "RTCVideoSource", "height") as Long?
    var videoSourceHeightCount = if (videoSourceHeight == null) 0 else 1
    /**
     * The source frame rate is averaged in update() like the sizes, with its own count, rather
     * than summed or maxed like the counters.
     */
    var videoSourceFramesPerSecond = getMember(stats, "RTCVideoSource", "framesPerSecond") as Long?
    var videoSourceFramesPerSecondCount = if (videoSourceFramesPerSecond == null) 0 else 1
    /**
     * Sending-side counters keep only their totals; there is no sent-packet delta to match
     * packetsReceived and packetsLost.
     */
    var totalPacketsSent = getMember(stats, "RTCOutboundRTPVideoStream", "packetsSent") as Long?
    var retransmittedPacketsSent = getMember(stats, "RTCOutboundRTPVideoStream", "retransmittedPacketsSent") as BigInteger?
    var qualityLimitationReason = getMember(stats, "RTCOutboundRTPVideoStream", "qualityLimitationReason") as String?
    var qualityLimitationResolutionChanges = getMember(stats, "RTCOutboundRTPVideoStream", "qualityLimitationResolutionChanges") as Long?

    // Round trip time in milliseconds
    var rtt = getMember(stats, "RTCRemoteInboundRtpVideoStream", "roundTripTime")?.let { (it as Double * 1000).toInt() }
    /**
     * rtt has already been turned from seconds to whole milliseconds and truncated, e.g. 0.0456 s
     * becomes 45.
     */
    var rttCount = if (rtt == null) 0 else 1

    // Percentage of packets lost since the previous stat
    var packetsLostRate: Double? = null
        get() = totalPacketsLost?.let { packetsLost ->
            val previousPacketsLost = previousVideoStat?.totalPacketsLost ?: 0
            // This local shadows the property and holds the delta since the previous stat; if the
            // total is missing, the getter returns null.
            val totalPacketsReceived = totalPacketsReceived?.let { packetsReceived ->
                val previousPacketsReceived = previousVideoStat?.totalPacketsReceived ?: 0L
                // With no previous stat the baseline is 0, so the first sample's delta equals its
                // whole total. For example, a total of 150 received gives a delta of 150.
                packetsReceived - previousPacketsReceived
            } ?: return null
            // Expected packets are the received delta plus the lost delta, e.g. received 100 to
            // 197 and lost 5 to 8 give 97 + 3 = 100, so the rate is 3.0.
            val totalPacketsExpected = totalPacketsReceived + (packetsLost - previousPacketsLost)
            // The lambda parameter packetsLost holds the running total and shadows the delta
            // property. The lost delta is therefore recomputed here from the totals rather than
            // read from the packetsLost field.
            val rate = (packetsLost - previousPacketsLost) / totalPacketsExpected.toDouble() * 100
            // With no packets expected, 0 / 0.0 is NaN, which is reported as 0.0.
            rate.takeUnless { it.isNaN() } ?: 0.0
        }

    /**
     * packets_lost_rate is computed by its getter at this point, so it reflects totals already
     * combined by update() against this instance's previousVideoStat.
     */
    internal fun toJson(): JsonObject {
        // Each key is added through addNullable with the field's current value. After append() or
        // merge(), the JSON carries the combined values and the weighted averages, not the raw
        // sample read at construction.
        return JsonObject().apply {
            addNullable("codec", codec)
            addNullable("fir_count", firCount)
            addNullable("pli_count", pliCount)
            addNullable("nack_count", nackCount)
            addNullable("qp_sum", qpSum)
            // bytes_received and header_bytes_received are BigInteger values, passed to
            // addNullable as they are, as are qp_sum, jitter_buffer_emitted_count and
            // retransmitted_packets_sent.
            addNullable("bytes_received", bytesReceived)
            addNullable("total_packets_received", totalPacketsReceived)
            // packets_received and packets_lost are deltas since the previous stat; the total_
            // keys hold the running totals.
            addNullable("packets_received", packetsReceived)
            addNullable("header_bytes_received", headerBytesReceived)
            addNullable("total_packets_lost", totalPacketsLost)
            addNullable("packets_lost", packetsLost)
            addNullable("frames_decoded", framesDecoded)
            addNullable("key_frames_decoded", keyFramesDecoded)
            addNullable("total_inter_frame_delay", totalInterFrameDelay)
            addNullable("total_squared_inter_frame_delay", totalSquaredInterFrameDelay)
            addNullable("total_decode_time", totalDecodeTime)
            // The frame sizes, source size, frame rate and rtt written below are weighted means
            // once update() has run. Their ...Count fields are not written to the JSON at all.
            addNullable("received_frame_width", receivedFrameWidth)
            addNullable("received_frame_height", receivedFrameHeight)
            addNullable("frames_received", framesReceived)
            addNullable("frames_dropped", framesDropped)
            addNullable("freeze_count", freezeCount)
            addNullable("pause_count", pauseCount)
            addNullable("jitter_buffer_delay", jitterBufferDelay)
            addNullable("jitter_buffer_emitted_count", jitterBufferEmittedCount)
            addNullable("total_freezes_duration", totalFreezesDuration)
            addNullable("total_pauses_duration", totalPausesDuration)
            addNullable("total_frames_duration", totalFramesDuration)
            addNullable("sum_of_squared_frames_duration", sumOfSquaredFramesDuration)
            addNullable("sent_frame_width", sentFrameWidth)
            addNullable("sent_frame_height", sentFrameHeight)
            addNullable("video_source_width", videoSourceWidth)
            addNullable("video_source_height", videoSourceHeight)
            addNullable("video_source_frames_per_second", videoSourceFramesPerSecond)
            addNullable("total_packets_sent", totalPacketsSent)
            addNullable("retransmitted_packets_sent", retransmittedPacketsSent)
            addNullable("quality_limitation_reason", qualityLimitationReason)
            addNullable("quality_limitation_resolution_changes", qualityLimitationResolutionChanges)
            addNullable("rtt", rtt)
            addNullable("packets_lost_rate", packetsLostRate)
        }
    }

    /**
     * Append adds cumulative counters together.
     */
    internal fun append(other: VideoStat) {
        // Every cumulative counter becomes this plus other; for example, firCount 3 and 5 give 8.
        // The deltas and the averages are handled exactly as in merge().
        update(false, other)
    }

    /**
     * Merge keeps the larger of each cumulative counter.
     */
    internal fun merge(other: VideoStat) {
        // With the same inputs, firCount 3 and 5 give 5. Deltas are still summed and averages
        // still weighted, so only the cumulative counters differ from append().
        update(true, other)
    }

    // Cumulative values take the max when merging and the sum when appending;
    // sampled values are averaged weighted by their sample counts.
    private fun update(isMerge: Boolean, videoStat: VideoStat) {
        // A newer non-null codec replaces the current one; a null leaves it unchanged.
        codec = videoStat.codec ?: codec
        // Each cumulative counter follows this one pattern. A new counter added to the class needs
        // both branches here and a key in toJson; otherwise it keeps only this instance's value
        // and is never reported.
        firCount = if (isMerge) firCount.safeMax(videoStat.firCount) else firCount.safePlus(videoStat.firCount)
        pliCount = if (isMerge) pliCount.safeMax(videoStat.pliCount) else pliCount.safePlus(videoStat.pliCount)
        nackCount = if (isMerge) nackCount.safeMax(videoStat.nackCount) else nackCount.safePlus(videoStat.nackCount)
        qpSum = if (isMerge) qpSum.safeMax(videoStat.qpSum) else qpSum.safePlus(videoStat.qpSum)
        bytesReceived = if (isMerge) bytesReceived.safeMax(videoStat.bytesReceived) else bytesReceived.safePlus(videoStat.bytesReceived)

        // The combined totalPacketsReceived and totalPacketsLost feed the packetsLostRate getter.
        // That getter still subtracts this instance's own previousVideoStat totals, because
        // update() never changes previousVideoStat.
        totalPacketsReceived =
            if (isMerge) totalPacketsReceived.safeMax(videoStat.totalPacketsReceived) else totalPacketsReceived.safePlus(
                videoStat.totalPacketsReceived
            )
        // packetsReceived and packetsLost are deltas, so they are summed in both modes.
        packetsReceived = packetsReceived.safePlus(videoStat.packetsReceived)

        // Header bytes combine like bytesReceived. Only the received and lost packet deltas skip
        // the max-or-sum choice.
        headerBytesReceived = if (isMerge) headerBytesReceived.safeMax(videoStat.headerBytesReceived) else headerBytesReceived.safePlus(videoStat.headerBytesReceived)

        // Lost totals are Int while received totals are Long; the helpers are called on each type
        // as it stands.
        totalPacketsLost = if (isMerge) totalPacketsLost.safeMax(videoStat.totalPacketsLost) else totalPacketsLost.safePlus(videoStat.totalPacketsLost)
        packetsLost = packetsLost.safePlus(videoStat.packetsLost)

        framesDecoded = if (isMerge) framesDecoded.safeMax(videoStat.framesDecoded) else framesDecoded.safePlus(videoStat.framesDecoded)
        keyFramesDecoded = if (isMerge) keyFramesDecoded.safeMax(videoStat.keyFramesDecoded) else keyFramesDecoded.safePlus(videoStat.keyFramesDecoded)
        totalInterFrameDelay =
            if (isMerge) {
                totalInterFrameDelay.safeMax(videoStat.totalInterFrameDelay)
            } else {
                totalInterFrameDelay.safePlus(videoStat.totalInterFrameDelay)
            }
        totalSquaredInterFrameDelay =
            if (isMerge) {
                totalSquaredInterFrameDelay.safeMax(videoStat.totalSquaredInterFrameDelay)
            } else {
                totalSquaredInterFrameDelay.safePlus(videoStat.totalSquaredInterFrameDelay)
            }
        // Inter-frame delay, squared delay and decode time are all totals, so they take the max or
        // the sum. No mean is formed from them in this class.
        totalDecodeTime = if (isMerge) totalDecodeTime.safeMax(videoStat.totalDecodeTime) else totalDecodeTime.safePlus(videoStat.totalDecodeTime)

        // Weighted mean using the counts from before this call, e.g. 960 over 2 samples plus 480
        // over 1 gives (1920 + 480) / 3 = 800.
        receivedFrameWidth =
            receivedFrameWidth.safeTimes(receivedFrameWidthCount).safePlus(videoStat.receivedFrameWidth.safeTimes(videoStat.receivedFrameWidthCount))
                .safeDivide(receivedFrameWidthCount + videoStat.receivedFrameWidthCount)
        // This must run after the average above, which needs the old count; every count increment
        // below follows the same order.
        receivedFrameWidthCount += videoStat.receivedFrameWidthCount
        // Height repeats the width steps with its own count and the same average-then-increment
        // order.
        receivedFrameHeight =
            receivedFrameHeight.safeTimes(receivedFrameHeightCount).safePlus(videoStat.receivedFrameHeight.safeTimes(videoStat.receivedFrameHeightCount))
                .safeDivide(receivedFrameHeightCount + videoStat.receivedFrameHeightCount)
        // Incrementing first would break the width example: the count 2 would become 3, giving
        // (960 × 3 + 480) / (3 + 1) = 840 instead of 800.
        receivedFrameHeightCount += videoStat.receivedFrameHeightCount
        // The receiver track counters return to the max-or-sum rule; only the frame sizes in this
        // group are averaged.
        framesReceived = if (isMerge) framesReceived.safeMax(videoStat.framesReceived) else framesReceived.safePlus(videoStat.framesReceived)
        framesDropped = if (isMerge) framesDropped.safeMax(videoStat.framesDropped) else framesDropped.safePlus(videoStat.framesDropped)
        freezeCount = if (isMerge) freezeCount.safeMax(videoStat.freezeCount) else freezeCount.safePlus(videoStat.freezeCount)
        pauseCount = if (isMerge) pauseCount.safeMax(videoStat.pauseCount) else pauseCount.safePlus(videoStat.pauseCount)
        // jitterBufferDelay is a Double and jitterBufferEmittedCount a BigInteger, but both follow
        // the same max-or-sum rule as the Long counters.
        jitterBufferDelay = if (isMerge) jitterBufferDelay.safeMax(videoStat.jitterBufferDelay) else jitterBufferDelay.safePlus(videoStat.jitterBufferDelay)
        jitterBufferEmittedCount = if (isMerge) jitterBufferEmittedCount.safeMax(videoStat.jitterBufferEmittedCount) else jitterBufferEmittedCount.safePlus(videoStat.jitterBufferEmittedCount)
        totalFreezesDuration = if (isMerge) totalFreezesDuration.safeMax(videoStat.totalFreezesDuration) else totalFreezesDuration.safePlus(videoStat.totalFreezesDuration)
        totalPausesDuration = if (isMerge) totalPausesDuration.safeMax(videoStat.totalPausesDuration) else totalPausesDuration.safePlus(videoStat.totalPausesDuration)
        totalFramesDuration = if (isMerge) totalFramesDuration.safeMax(videoStat.totalFramesDuration) else totalFramesDuration.safePlus(videoStat.totalFramesDuration)
        sumOfSquaredFramesDuration =
            if (isMerge) {
                sumOfSquaredFramesDuration.safeMax(videoStat.sumOfSquaredFramesDuration)
            } else {
                sumOfSquaredFramesDuration.safePlus(videoStat.sumOfSquaredFramesDuration)
            }

        // Sent sizes use the sender track counts, which are kept apart from the received ones. A
        // stat with no sent width has count 0 and adds nothing to the divisor here.
        sentFrameWidth =
            sentFrameWidth.safeTimes(sentFrameWidthCount).safePlus(videoStat.sentFrameWidth.safeTimes(videoStat.sentFrameWidthCount))
                .safeDivide(sentFrameWidthCount + videoStat.sentFrameWidthCount)
        sentFrameWidthCount += videoStat.sentFrameWidthCount
        sentFrameHeight =
            sentFrameHeight.safeTimes(sentFrameHeightCount).safePlus(videoStat.sentFrameHeight.safeTimes(videoStat.sentFrameHeightCount))
                .safeDivide(sentFrameHeightCount + videoStat.sentFrameHeightCount)
        sentFrameHeightCount += videoStat.sentFrameHeightCount
        // Video source width, height and frame rate are averaged the same way, each with its own
        // count and its increment placed after its average.
        videoSourceWidth =
            videoSourceWidth.safeTimes(videoSourceWidthCount).safePlus(videoStat.videoSourceWidth.safeTimes(videoStat.videoSourceWidthCount))
                .safeDivide(videoSourceWidthCount + videoStat.videoSourceWidthCount)
        videoSourceWidthCount += videoStat.videoSourceWidthCount
        videoSourceHeight =
            videoSourceHeight.safeTimes(videoSourceHeightCount).safePlus(videoStat.videoSourceHeight.safeTimes(videoStat.videoSourceHeightCount))
                .safeDivide(videoSourceHeightCount + videoStat.videoSourceHeightCount)
        videoSourceHeightCount += videoStat.videoSourceHeightCount
        videoSourceFramesPerSecond =
            videoSourceFramesPerSecond.safeTimes(videoSourceFramesPerSecondCount).safePlus(videoStat.videoSourceFramesPerSecond.safeTimes(videoStat.videoSourceFramesPerSecondCount))
                .safeDivide(videoSourceFramesPerSecondCount + videoStat.videoSourceFramesPerSecondCount)
        videoSourceFramesPerSecondCount += videoStat.videoSourceFramesPerSecondCount

        // The outbound counters use the max-or-sum rule again, like the inbound ones.
        totalPacketsSent = if (isMerge) totalPacketsSent.safeMax(videoStat.totalPacketsSent) else totalPacketsSent.safePlus(videoStat.totalPacketsSent)
        retransmittedPacketsSent =
            if (isMerge) {
                retransmittedPacketsSent.safeMax(videoStat.retransmittedPacketsSent)
            } else {
                retransmittedPacketsSent.safePlus(videoStat.retransmittedPacketsSent)
            }
        // As with codec, only a non-null reason replaces the current one.
        qualityLimitationReason = videoStat.qualityLimitationReason ?: qualityLimitationReason
        // Resolution changes are a counter, so they are combined, whereas the limitation reason
        // above is only replaced.
        qualityLimitationResolutionChanges =
            if (isMerge) {
                qualityLimitationResolutionChanges.safeMax(videoStat.qualityLimitationResolutionChanges)
            } else {
                qualityLimitationResolutionChanges.safePlus(videoStat.qualityLimitationResolutionChanges)
            }

        // rtt is averaged by sample count like the frame sizes, never summed or maxed.
        rtt = rtt.safeTimes(rttCount).safePlus(videoStat.rtt.safeTimes(videoStat.rttCount)).safeDivide(rttCount + videoStat.rttCount)
        // rttCount is updated last, after the rtt average has used its old value; toJson writes
        // rtt but not this count.
        rttCount += videoStat.rttCount
    }
}
