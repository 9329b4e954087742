/*
 * ConnectionQualityMonitor turns audio stats into ConnectionMetrics and passes them to the
 * listener. In the default mode it notifies only when the quality state changes. In FREQUENCY mode
 * a Timer also resends the latest metrics every 3 seconds on the timer's own thread.
 * updateConnectionMetrics stores the newest metrics in previousMetrics, which both paths read.
 * Output is held back until a MOS value arrives or 15 updates have been counted.
 */
package com.sendbird.calls.internal.directcall

import com.sendbird.calls.ConnectionMetrics
import com.sendbird.calls.ConnectionQualityMonitoringMode
import com.sendbird.calls.handler.ConnectionQualityListener
import com.sendbird.calls.internal.model.AudioStat
import java.util.Timer
import java.util.TimerTask

internal class ConnectionQualityMonitor {
    var monitoringMode = ConnectionQualityMonitoringMode.CONNECTION_QUALITY_CHANGE
        set(value) {
            field = value
            when (value) {
                ConnectionQualityMonitoringMode.CONNECTION_QUALITY_CHANGE -> stopMetricsTimer()
                ConnectionQualityMonitoringMode.FREQUENCY -> startMetricsTimer()
                else -> { }
            }
        }

    var connectionQualityListener: ConnectionQualityListener? = null
    private var previousMetrics: ConnectionMetrics? = null
    private var metricsTimer: Timer? = null

    private var haveRetrievedValidStat = false
    private var statsUpdatedCount = 0

    private fun startMetricsTimer() {
        // Any running timer is cancelled first, so only one timer runs.
        stopMetricsTimer()

        metricsTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    notifyConnectionQualityChange()
                }
            }, 0, 3000L)
        }
    }

    internal fun stopMetricsTimer() {
        metricsTimer ?: return
        metricsTimer?.cancel()
        metricsTimer = null
    }

    internal fun onStartReconnecting() {
        // Passing null gives all-null metrics, and the call still counts toward the warm-up.
        updateConnectionMetrics(null)
    }

    fun updateConnectionMetrics(audioStat: AudioStat?) {
        // Null stats also count, so if MOS never arrives, calls 1 to 14 return early and call 15
        // goes on.
        statsUpdatedCount++

        if (!haveRetrievedValidStat) {
            if (audioStat?.mos != null) {
                // Once set, the flag is never cleared, so the warm-up happens only once.
                haveRetrievedValidStat = true
            }
        }

        // Skip updates until a stat with a MOS value arrives or 15 updates have been received.
        if (!haveRetrievedValidStat && statsUpdatedCount < 15) {
            return
        }

        var connectionMetrics: ConnectionMetrics? = null
        val previousConnectionState = previousMetrics?.connectionQualityState

        connectionMetrics = if (audioStat == null) {
            ConnectionMetrics(null, null, null, null)
        } else {
            ConnectionMetrics(
                audioStat.mos,
                audioStat.packetsLostRate,
                audioStat.rtt?.toDouble(),
                audioStat.jitter?.toDouble()
            )
        }

        previousMetrics = connectionMetrics

        // Before any metrics are stored the previous state is null, so the first computed state is
        // compared against null.
        if (previousConnectionState != connectionMetrics.connectionQualityState) {
            notifyConnectionQualityChange()
        }
    }

    private fun notifyConnectionQualityChange() {
        val metrics = previousMetrics ?: return
        connectionQualityListener?.onConnectionQualityUpdate(metrics)
    }
}
