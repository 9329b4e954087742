/*
 * Holds one sample of connection statistics and derives a quality level from the mean opinion
 * score alone; the other three values are only carried and printed.
 */
package com.sendbird.calls

data class ConnectionMetrics(
    val mos: Double?,
    val packetLostRate: Double?,
    val rtt: Double?,
    val jitter: Double?
) {
    // Maps the mean opinion score to a quality level; scores outside 0.0..4.5 are unavailable.
    val connectionQualityState: ConnectionQualityState
        get() {
            if (mos == null) {
                return ConnectionQualityState.UNAVAILABLE
            }
            // Ranges share endpoints and are tried top to bottom, so a boundary score takes the
            // lower level: 2.0 gives POOR and 3.6 gives AVERAGE.
            return when (mos) {
                in 0.0..2.0 -> ConnectionQualityState.POOR
                in 2.0..3.0 -> ConnectionQualityState.FAIR
                in 3.0..3.6 -> ConnectionQualityState.AVERAGE
                in 3.6..4.2 -> ConnectionQualityState.GOOD
                in 4.2..4.5 -> ConnectionQualityState.EXCELLENT
                else -> ConnectionQualityState.UNAVAILABLE
            }
        }

    override fun toString(): String {
        // The quality level is recomputed from mos on each call, not stored.
        return "ConnectionMetrics(connectionQuality=$connectionQualityState, mos=$mos, packetLostRate=$packetLostRate, rtt=$rtt, jitter=$jitter)"
    }
}
