package com.sendbird.calls

/**
 * Indicates the quality of the connection
 */
enum class ConnectionQualityState {
    /**
     * The quality of the connection is unavailable
     */
    UNAVAILABLE,

    /**
     * The quality of the connection is low
     */
    POOR,

    /**
     * The quality of the connection is fair
     */
    FAIR,

    /**
     * The quality of the connection is average
     */
    AVERAGE,

    /**
     * The quality of the connection is good
     */
    GOOD,

    /**
     * The quality of the connection is excellent
     */
    EXCELLENT
}
