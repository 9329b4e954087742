/*
 * Turns WebRTC stats reports for a call into audio, video and common stats, and sends them in
 * batches as stats-log requests through the command sender. Alongside, it keeps a list of call
 * summaries: the setters write timing, role and reconnection data into the newest one, and flush
 * merges them all into one request. The summary setters do nothing until createNewSummary has
 * added an entry, since they act only on the last element.
 */
package com.sendbird.calls.internal

import android.content.Context
import com.sendbird.calls.DirectCallUserRole
import com.sendbird.calls.internal.client.CommandSender
import com.sendbird.calls.internal.command.CallSummaryRequest
import com.sendbird.calls.internal.command.ConnectedRequest
import com.sendbird.calls.internal.command.StatsLogRequest
import com.sendbird.calls.internal.model.AudioStat
import com.sendbird.calls.internal.model.CommonStat
import com.sendbird.calls.internal.model.VideoStat
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

internal class StatsManager(
    val context: Context,
    private val commandSender: CommandSender,
    private val statsMeasureInterval: Int,
    private val statsSendingInterval: Int
) : RTCStatsCollectorCallback {
    var callId: String? = null
        set(value) {
            // Setting the call id also stamps it onto the newest summary, if there is one.
            callSummaries.lastOrNull()?.callId = value
            field = value
        }
    var isVideoCall: Boolean? = null
    var callerId: String? = null
    var calleeId: String? = null
    var role: DirectCallUserRole? = null

    var previousAudioStat: AudioStat? = null
    var previousVideoStat: VideoStat? = null
    var isReconnected = false

    /**
     * Never reset, so at most one connected request is sent per instance.
     */
    private var isConnectionSent = false

    /**
     * Counts reports taken since the last stats-log send.
     */
    private var statsCounter = 0
    private val audioStats = mutableListOf<AudioStat>()
    private val videoStats = mutableListOf<VideoStat>()
    private val callSummaries = mutableListOf<CallSummary>()

    /**
     * If setDialTime was never called, the post-dial delay is measured from zero, giving the
     * current epoch milliseconds.
     */
    private var dialTime = 0L
    private var callSetupStartedTime = 0L

    @Synchronized
    fun setUserRole(role: DirectCallUserRole) {
        callSummaries.lastOrNull()?.userRole = role
    }

    @Synchronized
    fun setDialTime() {
        this.dialTime = System.currentTimeMillis()
    }

    @Synchronized
    fun setPostDialDelay() {
        callSummaries.lastOrNull()?.pdd = System.currentTimeMillis() - dialTime
    }

    @Synchronized
    fun setCallSetupStartedTime() {
        this.callSetupStartedTime = System.currentTimeMillis()
    }

    @Synchronized
    fun setCallSetupFinishedTime() {
        callSummaries.lastOrNull()?.setupTime = System.currentTimeMillis() - callSetupStartedTime
    }

    @Synchronized
    fun createNewSummary() {
        // Clears the baselines so the next report's stats are not computed against the previous
        // summary's last values.
        previousAudioStat = null
        previousVideoStat = null
        callSummaries.add(CallSummary())
    }

    @Synchronized
    fun increaseReconnectionCount() {
        callSummaries.lastOrNull()?.apply {
            reconnectionCount++
        }
    }

    @Synchronized
    fun flush() {
        // Merges every summary into one fresh CallSummary; with an empty list, a blank summary is
        // still sent.
        val callSummary = CallSummary()
        for (summary in callSummaries) {
            callSummary.append(summary)
        }
        val request = CallSummaryRequest(callSummary)
        commandSender.send(request, null)

        callSummaries.clear()
    }

    @Synchronized
    override fun onStatsDelivered(report: RTCStatsReport?) {
        // A null report or stats map returns before the counter moves.
        val statsMap = report?.statsMap ?: return
        statsCounter++

        val commonStat = CommonStat(context, statsMap, callId, isVideoCall, callerId, calleeId, role)
        val audioStat = AudioStat(statsMap, previousAudioStat)
        val videoStat = if (isVideoCall == true) { VideoStat(statsMap, previousVideoStat) } else null

        // Waits until both transport info and callId are known; until then the check repeats on
        // each report.
        if (!isConnectionSent) {
            val callId = callId
            val transportInfo =  commonStat.transportInfo
            if (transportInfo != null && callId != null) {
                val connectedRequest = ConnectedRequest(callId, transportInfo.toIceConnection(), isReconnected)
                commandSender.send(connectedRequest, null)
                isConnectionSent = true
            }
        }

        // Kept as the baseline for the next report's stats.
        previousAudioStat = audioStat
        previousVideoStat = videoStat

        callSummaries.lastOrNull()?.update(commonStat, audioStat, videoStat)
        audioStats.add(audioStat)
        videoStat?.let { videoStats.add(it) }

        // With a measure interval of 1000 and a sending interval of 5000, the fifth report
        // triggers a send.
        val isTimeToSend = statsMeasureInterval * statsCounter >= statsSendingInterval
        if (isTimeToSend) {
            statsCounter = 0

            val summaryAudioStat = AudioStat(emptyMap(), null)
            var summaryVideoStat: VideoStat? = VideoStat(emptyMap(), null)
            for (stat in audioStats) {
                summaryAudioStat.merge(stat)
            }
            for (stat in videoStats) {
                // The non-null assertion holds because the value is only set to null after this
                // loop.
                summaryVideoStat!!.merge(stat)
            }
            // True when the call is known not to be video or no video stats were gathered, and
            // then no video summary is sent.
            val isVideoCall = isVideoCall == false || videoStats.isEmpty()
            if (isVideoCall) {
                summaryVideoStat = null
            }

            commandSender.send(StatsLogRequest(commonStat, summaryAudioStat, summaryVideoStat), null)

            // Cleared so each batch covers only the reports since the last send.
            audioStats.clear()
            videoStats.clear()
        }
    }
}
