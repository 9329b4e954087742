/*
 * CallSummary gathers per-call metrics for one call. update folds in each new stats snapshot,
 * append merges another summary into this one, and toJson serialises the result. audioStat and
 * videoStat are fixed instances that change in place through merge and append, so outside
 * references to them see every later change.
 */
package com.sendbird.calls.internal.directcall

import com.sendbird.calls.DirectCallUserRole
import com.sendbird.calls.internal.model.AudioStat
import com.sendbird.calls.internal.model.CommonStat
import com.sendbird.calls.internal.model.VideoStat
import com.sendbird.calls.internal.util.addNullable
import com.sendbird.calls.shadow.com.google.gson.JsonObject

/**
 * callId and userRole are kept on the object but are not written by toJson.
 */
internal class CallSummary {
    var callId: String? = null
    var userRole: DirectCallUserRole? = null
    var pdd: Long? = null
    var setupTime: Long? = null
    var reconnectionCount = 0
    var commonStat: CommonStat? = null
    val audioStat = AudioStat(mapOf(), null)
    val videoStat = VideoStat(mapOf(), null)
    /**
     * This list only grows through append; update never adds to it.
     */
    val mosList = mutableListOf<Double>()
    /**
     * append does not carry this value over, so it keeps whatever was set directly on this object.
     */
    var statsInterval = 0

    internal fun toJson(): JsonObject = JsonObject().apply {
        addNullable("pdd", pdd)
        addNullable("setup_time", setupTime)
        addNullable("reconnection_count", reconnectionCount)
        addNullable("transport_info_candidate_type", commonStat?.transportInfo?.candidateType)
        addNullable("network_type", commonStat?.networkType)
        addNullable("audio_codec", audioStat.codec)
        addNullable("audio_mos", audioStat.mos)
        addNullable("audio_packets_lost_rate", audioStat.packetsLostRate)
        addNullable("audio_rtt", audioStat.rtt)
        addNullable("audio_mos_list", mosList)
        addNullable("stats_interval", statsInterval)
        addNullable("video_codec", videoStat.codec)
        addNullable("video_freeze_count", videoStat.freezeCount)
        addNullable("video_jitter_buffer_delay", videoStat.jitterBufferDelay)
        addNullable("video_jitter_buffer_emitted_count", videoStat.jitterBufferEmittedCount)
        addNullable("video_packets_lost_rate", videoStat.packetsLostRate)
        addNullable("video_received_frame_height", videoStat.receivedFrameHeight)
        addNullable("video_received_frame_width", videoStat.receivedFrameWidth)
        addNullable("video_rtt", videoStat.rtt)
        addNullable("video_sent_frame_height", videoStat.sentFrameHeight)
        addNullable("video_sent_frame_width", videoStat.sentFrameWidth)
        addNullable("video_total_decode_time", videoStat.totalDecodeTime)
        addNullable("video_total_frames_duration", videoStat.totalFramesDuration)
        addNullable("video_total_freezes_duration", videoStat.totalFreezesDuration)
        addNullable("video_total_inter_frame_delay", videoStat.totalInterFrameDelay)
        addNullable("video_source_frames_per_second", videoStat.videoSourceFramesPerSecond)
        addNullable("video_source_height", videoStat.videoSourceHeight)
        addNullable("video_source_width", videoStat.videoSourceWidth)
    }

    /**
     * commonStat is replaced outright while audio is merged in place; a null videoStat leaves the
     * earlier video values unchanged, as with an audio-only snapshot.
     */
    fun update(commonStat: CommonStat, audioStat: AudioStat, videoStat: VideoStat?) {
        this.commonStat = commonStat
        this.audioStat.merge(audioStat)
        videoStat?.let { this.videoStat.merge(it) }
    }

    /**
     * For the nullable fields, the other summary's value wins only when it is non-null; with pdd
     * 120 here, an incoming null keeps 120, and an incoming 90 gives 90.
     */
    fun append(callSummary: CallSummary) {
        commonStat = callSummary.commonStat ?: commonStat
        audioStat.append(callSummary.audioStat)
        videoStat.append(callSummary.videoStat)
        // Values are added in order after the existing ones, and duplicates are kept.
        mosList.addAll(callSummary.mosList)
        callId = callSummary.callId ?: callId
        userRole = callSummary.userRole ?: userRole
        pdd = callSummary.pdd ?: pdd
        setupTime = callSummary.setupTime ?: setupTime
        // Counts are added rather than replaced: 2 here plus 1 incoming gives 3.
        reconnectionCount += callSummary.reconnectionCount
    }
}
