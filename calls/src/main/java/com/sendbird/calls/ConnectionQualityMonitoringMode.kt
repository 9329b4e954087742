package com.sendbird.calls

/**
 * Mode in which the connection quality is monitored
 */
enum class ConnectionQualityMonitoringMode {
    /**
     * Evaluation at a fixed frequency
     */
    FREQUENCY,

    /**
     * Evaluation when the connection quality changes
     */
    CONNECTION_QUALITY_CHANGE
}
