/*
 * Gathers WebRTC stats reports for a direct call, keeps per-call summaries, and sends stats logs,
 * a one-time connected notice and a final summary through CommandSender. Each new report becomes
 * common, audio and optional video stats, which update the latest summary and the quality monitor
 * and are buffered. Once enough reports build up, the buffer is merged into one log. Public
 * methods are synchronized, so report callbacks and call-state setters share one lock. Most
 * setters touch only the last summary and do nothing until createNewSummary has added one.
 */
package com.sendbird.calls.internal.directcall

import android.content.Context
import com.sendbird.calls.ConnectionQualityMonitoringMode
import com.sendbird.calls.DirectCallUserRole
import com.sendbird.calls.handler.ConnectionQualityListener
import com.sendbird.calls.internal.client.CommandSender
import com.sendbird.calls.internal.command.StatsLogRequest
import com.sendbird.calls.internal.command.directcall.CallSummaryRequest
import com.sendbird.calls.internal.command.directcall.ConnectedRequest
import com.sendbird.calls.internal.model.AudioStat
import com.sendbird.calls.internal.model.CommonStat
import com.sendbird.calls.internal.model.VideoStat
import kotlin.math.roundToInt
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

/**
 * Only the ratio of the two intervals matters here. A log is sent once statsMeasureInterval times
 * the report count reaches statsSendingInterval.
 */
internal class StatsManager(
    val context: Context,
    private val commandSender: CommandSender,
    private val statsMeasureInterval: Int,
    private val statsSendingInterval: Int
) : RTCStatsCollectorCallback {
    private var statsCounter = 0
    private val audioStats: MutableList<AudioStat> = mutableListOf()
    private val videoStats: MutableList<VideoStat> = mutableListOf()
    /**
     * Gets one entry for each createNewSummary call. flush merges all entries into a single
     * summary and then empties the list.
     */
    private val callSummaries: MutableList<CallSummary> = mutableListOf()
    private var dialTime: Long = 0L
    private var callSetupStartedTime: Long = 0L

    private var previousTimestamp: Double = 0.0

    /**
     * Also stamps the id on the latest summary, if there is one.
     */
    var callId: String? = null
        set(value) {
            callSummaries.lastOrNull()?.callId = value
            field = value
        }

    var isVideoCall: Boolean? = null

    var callerId: String? = null

    var calleeId: String? = null

    var role: DirectCallUserRole? = null

    var previousAudioStat: AudioStat? = null

    var previousVideoStat: VideoStat? = null

    var isReconnected: Boolean = false

    var isConnectionSent : Boolean = false

    private val connectionQualityMonitor = ConnectionQualityMonitor()

    @Synchronized fun setUserRole(role: DirectCallUserRole) {
        callSummaries.lastOrNull()?.userRole = role
    }

    @Synchronized fun setDialTime() {
        dialTime = System.currentTimeMillis()
    }

    @Synchronized fun setPostDialDelay() {
        // Without a recorded dial time the delay would be measured from zero, so it is skipped.
        if (dialTime == 0L) return
        callSummaries.lastOrNull()?.pdd = System.currentTimeMillis() - dialTime
    }

    @Synchronized fun setCallSetupStartedTime() {
        callSetupStartedTime = System.currentTimeMillis()
    }

    @Synchronized fun setCallSetupFinishedTime() {
        callSummaries.lastOrNull()?.setupTime =
            System.currentTimeMillis() - callSetupStartedTime
    }

    @Synchronized fun setConnectionQualityListener(
        mode: ConnectionQualityMonitoringMode,
        listener: ConnectionQualityListener?
    ) {
        connectionQualityMonitor.monitoringMode = mode
        connectionQualityMonitor.connectionQualityListener = listener
    }

    @Synchronized fun createNewSummary() {
        // Cleared so that the first report of a new summary builds its stats with no previous
        // stat.
        previousAudioStat = null
        previousVideoStat = null
        callSummaries.add(CallSummary())
    }

    @Synchronized fun increaseReconnectionCount() {
        callSummaries.lastOrNull()?.let {
            it.reconnectionCount++
        }
    }

    @Synchronized fun flush(shouldSendToServer: Boolean) {
        // The merged summary carries the sending interval, and the stored summaries are appended
        // in creation order.
        val summary = CallSummary().also {
            it.statsInterval = statsSendingInterval
        }
        callSummaries.forEach {
            summary.append(it)
        }
        // Even when nothing is sent, the summaries are discarded and the quality metrics timer is
        // stopped.
        if (shouldSendToServer) {
            commandSender.send(CallSummaryRequest(summary), null)
        }
        callSummaries.clear()

        connectionQualityMonitor.stopMetricsTimer()
    }

    @Synchronized fun onStartReconnecting() {
        connectionQualityMonitor.onStartReconnecting()
    }

    @Synchronized
    override fun onStatsDelivered(report: RTCStatsReport?) {
        // Skip if current report has been delivered previously.
        val timestampUs = report?.timestampUs ?: 0.0
        // Reports not newer than the last one seen are dropped. A null report counts as
        // timestamp 0.0 and is dropped as well.
        if (previousTimestamp >= timestampUs) return
        else previousTimestamp = timestampUs
        val map = report?.statsMap ?: return
        statsCounter++

        val commonStat = CommonStat(context, map, callId, isVideoCall, callerId, calleeId, role)
        val audioStat = AudioStat(map, previousAudioStat)
        val videoStat = if (isVideoCall == true)
            VideoStat(map, previousVideoStat)
        else null

        // Sent at most once while isConnectionSent stays false. If callId or the transport info is
        // still null, the attempt repeats on the next report.
        if (!isConnectionSent) {
            val transportInfo = commonStat.transportInfo
            val theCallId = callId
            theCallId?.let {
                transportInfo?.let {
                    commandSender.send(
                        ConnectedRequest(theCallId, transportInfo.toIceConnection(), isReconnected),
                        null
                    )
                    isConnectionSent = true
                }
            }
        }

        previousAudioStat = audioStat
        previousVideoStat = videoStat

        callSummaries.lastOrNull()?.update(commonStat, audioStat, videoStat)
        connectionQualityMonitor.updateConnectionMetrics(audioStat)

        audioStats.add(audioStat)
        videoStat?.let { videoStats.add(it) }

        // With statsMeasureInterval 2 and statsSendingInterval 10, the fifth report since the last
        // send triggers it, because 2 * 5 = 10.
        if (statsMeasureInterval * statsCounter >= statsSendingInterval) {
            statsCounter = 0

            // The buffered stats are merged into empty base stats, so the log covers every report
            // since the previous send.
            val baseAudioStat = AudioStat(mapOf(), null)
            val baseVideoStat = VideoStat(mapOf(), null)
            audioStats.forEach { stat ->
                baseAudioStat.merge(stat)
            }
            videoStats.forEach { stat ->
                baseVideoStat.merge(stat)
            }

            // Video is logged only for a video call that actually buffered video stats.
            val vStat = if (isVideoCall == false || videoStats.isEmpty()) null else baseVideoStat

            // MOS is rounded to one decimal: 3.76 becomes 37.6, rounds to 38, then becomes 3.8. A
            // missing MOS is recorded as 0.0.
            callSummaries.lastOrNull()?.mosList?.add(
                (((baseAudioStat.mos ?: 0.0) * 10).roundToInt() / 10.0)
            )

            commandSender.send(StatsLogRequest(commonStat, baseAudioStat, vStat), null)
            audioStats.clear()
            videoStats.clear()
        }
    }
}
