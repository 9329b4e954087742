/*
 * Holds the string constants that requests and push commands put in their cmd and type fields, so
 * senders and parsers match on one spelling. It also holds a process-wide atomic counter of peer
 * connections that any thread can change without a lock. The strings are compile-time constants,
 * so each use site gets the value inlined.
 */
package com.sendbird.calls.internal.command

import java.util.concurrent.atomic.AtomicInteger

/**
 * Wire names of the commands: `cmd` is the channel (CALL, SGNL, COMM, UTIL) and `type` the
 * message within it. Acknowledgements are the request type plus "_ack". Room pushes carry
 * `call_type` CALL_TYPE_ROOM and are told apart by `type` alone.
 */
internal object Constants {
    // cmd
    const val CALL = "CALL"
    const val SGNL = "SGNL"
    const val COMM = "COMM"
    const val UTIL = "UTIL"

    // call_type of room pushes
    const val CALL_TYPE_ROOM = "room"

    // CALL
    const val TYPE_DIAL = "dial"
    const val TYPE_DIAL_ACK = "dial_ack"
    const val TYPE_DIAL_RCV = "dial_rcv"
    const val TYPE_CANCEL = "cancel"
    const val TYPE_CANCEL_ACK = "cancel_ack"
    const val TYPE_ACCEPT = "accept"
    const val TYPE_ACCEPT_ACK = "accept_ack"
    const val TYPE_OTHER_DEVICE_ACCEPTED = "other_device_accepted"
    const val TYPE_DECLINE = "decline"
    const val TYPE_DECLINE_ACK = "decline_ack"
    const val TYPE_END = "end"
    const val TYPE_END_ACK = "end_ack"
    const val TYPE_NO_ANSWER = "no_answer"
    const val TYPE_NO_ANSWER_ACK = "no_answer_ack"
    const val TYPE_TIMEOUT = "timeout"
    const val TYPE_TIMEOUT_ACK = "timeout_ack"
    const val TYPE_CONNECTION_LOST = "connection_lost"
    const val TYPE_CONNECTION_LOST_ACK = "connection_lost_ack"
    const val TYPE_UNKNOWN_END = "unknown_end"
    const val TYPE_UNKNOWN_END_ACK = "unknown_end_ack"
    const val TYPE_HOLD = "hold"
    const val TYPE_HOLD_ACK = "hold_ack"
    /**
     * Unlike most CALL types above, turn_changed has no matching _ack constant here.
     */
    const val TYPE_TURN_CHANGED = "turn_changed"

    // SGNL
    const val TYPE_OFFER = "offer"
    const val TYPE_ANSWER = "answer"
    const val TYPE_CANDIDATE = "candidate"
    /**
     * The wire value is the plural remove_candidates even though the constant name is singular;
     * matching is done on the string, not the name.
     */
    const val TYPE_REMOVE_CANDIDATE = "remove_candidates"
    const val TYPE_ALIVE = "alive"
    const val TYPE_ALIVE_ACK = "alive_ack"
    const val TYPE_CONNECTED = "connected"

    // COMM
    const val TYPE_AUDIO = "audio"
    const val TYPE_VIDEO = "video"
    /**
     * The COMM custom item types use present tense (custom_items_update), while the room pushes
     * below use past tense (custom_items_updated). These are different strings and must not be
     * swapped.
     */
    const val TYPE_CUSTOM_ITEMS_UPDATE = "custom_items_update"
    const val TYPE_CUSTOM_ITEMS_DELETE = "custom_items_delete"
    const val TYPE_RECORDING = "recording"

    // UTIL
    const val TYPE_LOG = "log"

    // Room pushes
    const val TYPE_PARTICIPANT_ENTERED = "participant_entered"
    /**
     * participant_entered and participant_connected are distinct strings, as are
     * participant_exited and participant_disconnected, so a handler for one type never receives
     * the other.
     */
    const val TYPE_PARTICIPANT_CONNECTED = "participant_connected"
    const val TYPE_PARTICIPANT_EXITED = "participant_exited"
    const val TYPE_PARTICIPANT_AUDIO_STATUS_CHANGED = "participant_audio_status_changed"
    const val TYPE_PARTICIPANT_VIDEO_STATUS_CHANGED = "participant_video_status_changed"
    const val TYPE_PARTICIPANT_DISCONNECTED = "participant_disconnected"
    const val TYPE_ROOM_DELETED = "room_deleted"
    const val TYPE_ROOM_CUSTOM_ITEMS_UPDATED = "custom_items_updated"
    const val TYPE_ROOM_CUSTOM_ITEMS_DELETED = "custom_items_deleted"
    const val TYPE_INVITATION_SENT = "invitation_sent"
    const val TYPE_INVITATION_RECEIVED = "invitation_received"
    const val TYPE_INVITATION_ACCEPTED = "invitation_accepted"
    const val TYPE_INVITATION_DECLINED = "invitation_declined"
    const val TYPE_INVITATION_CANCELED = "invitation_canceled"

    /**
     * Number of peer connections currently open in this process.
     */
    val peerConnectionCounter = AtomicInteger(0)
}
