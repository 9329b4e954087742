/*
 * Names four media directions, each with a lowercase string form, and maps each one onto the
 * WebRTC transceiver direction.
 */
package com.sendbird.calls.internal.pc

import org.webrtc.RtpTransceiver

enum class Direction(val asString: String) {
    SEND_RECV("sendrecv"),
    SEND_ONLY("sendonly"),
    RECV_ONLY("recvonly"),
    NONE("none")
    ;

    fun toRtpTransceiverDirection(): RtpTransceiver.RtpTransceiverDirection {
        return when (this) {
            SEND_RECV -> RtpTransceiver.RtpTransceiverDirection.SEND_RECV
            SEND_ONLY -> RtpTransceiver.RtpTransceiverDirection.SEND_ONLY
            RECV_ONLY -> RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
            // WebRTC has no value named NONE, so NONE maps to INACTIVE.
            NONE -> RtpTransceiver.RtpTransceiverDirection.INACTIVE
        }
    }

    /**
     * Sending is allowed only for SEND_RECV and SEND_ONLY. Receiving is allowed only for SEND_RECV
     * and RECV_ONLY.
     */
    val isSendable: Boolean
        get() = this in listOf(SEND_RECV, SEND_ONLY)

    val isReceivable: Boolean
        get() = this in listOf(SEND_RECV, RECV_ONLY)
}
