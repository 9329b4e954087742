/*
 * Stand-in for the calls server: the wire names it shares with the SDK.
 *
 * Every cmd/type string the stand-in reads or writes lives here, so it can be lined up with the SDK's
 * com.sendbird.calls.internal.command.Constants in one place. Keys of models the stand-in builds are here too
 * where the SDK reads them under a name chosen once (snapshot keys, room fields).
 */
package com.sendbird.calls.stub.server;

final class Wire {
    private Wire() {
    }

    // cmd values of the direct-call envelope
    static final String CALL = "CALL";
    static final String SGNL = "SGNL";
    static final String COMM = "COMM";
    static final String UTIL = "UTIL";

    // call_type of the room envelope
    static final String CALL_TYPE_ROOM = "room";

    // CALL types
    static final String TYPE_DIAL = "dial";
    static final String TYPE_DIAL_ACK = "dial_ack";
    static final String TYPE_DIAL_RCV = "dial_rcv";
    static final String TYPE_CANCEL = "cancel";
    static final String TYPE_CANCEL_ACK = "cancel_ack";
    static final String TYPE_ACCEPT = "accept";
    static final String TYPE_ACCEPT_ACK = "accept_ack";
    static final String TYPE_DECLINE = "decline";
    static final String TYPE_DECLINE_ACK = "decline_ack";
    static final String TYPE_END = "end";
    static final String TYPE_END_ACK = "end_ack";
    static final String TYPE_NO_ANSWER = "no_answer";
    static final String TYPE_NO_ANSWER_ACK = "no_answer_ack";
    static final String TYPE_TIMEOUT = "timeout";
    static final String TYPE_TIMEOUT_ACK = "timeout_ack";
    static final String TYPE_CONNECTION_LOST = "connection_lost";
    static final String TYPE_CONNECTION_LOST_ACK = "connection_lost_ack";
    static final String TYPE_UNKNOWN_END = "unknown_end";
    static final String TYPE_UNKNOWN_END_ACK = "unknown_end_ack";
    static final String TYPE_OTHER_DEVICE_ACCEPTED = "other_device_accepted";
    static final String TYPE_HOLD = "hold";
    static final String TYPE_HOLD_ACK = "hold_ack";
    static final String TYPE_TURN_CHANGED = "turn_changed";

    // SGNL types
    static final String TYPE_OFFER = "offer";
    static final String TYPE_ANSWER = "answer";
    static final String TYPE_CANDIDATE = "candidate";
    static final String TYPE_REMOVE_CANDIDATE = "remove_candidates";
    static final String TYPE_ALIVE = "alive";
    static final String TYPE_ALIVE_ACK = "alive_ack";
    static final String TYPE_CONNECTED = "connected";

    // COMM types
    static final String TYPE_AUDIO = "audio";
    static final String TYPE_VIDEO = "video";
    static final String TYPE_CUSTOM_ITEMS_UPDATE = "custom_items_update";
    static final String TYPE_CUSTOM_ITEMS_DELETE = "custom_items_delete";
    static final String TYPE_RECORDING = "recording";

    // UTIL types
    static final String TYPE_LOG = "log";

    // room push types
    static final String TYPE_PARTICIPANT_ENTERED = "participant_entered";
    static final String TYPE_PARTICIPANT_CONNECTED = "participant_connected";
    static final String TYPE_PARTICIPANT_EXITED = "participant_exited";
    static final String TYPE_PARTICIPANT_AUDIO_STATUS_CHANGED = "participant_audio_status_changed";
    static final String TYPE_PARTICIPANT_VIDEO_STATUS_CHANGED = "participant_video_status_changed";
    static final String TYPE_PARTICIPANT_DISCONNECTED = "participant_disconnected";
    static final String TYPE_ROOM_DELETED = "room_deleted";
    static final String TYPE_ROOM_CUSTOM_ITEMS_UPDATED = "custom_items_updated";
    static final String TYPE_ROOM_CUSTOM_ITEMS_DELETED = "custom_items_deleted";
    static final String TYPE_INVITATION_SENT = "invitation_sent";
    static final String TYPE_INVITATION_RECEIVED = "invitation_received";
    static final String TYPE_INVITATION_ACCEPTED = "invitation_accepted";
    static final String TYPE_INVITATION_DECLINED = "invitation_declined";
    static final String TYPE_INVITATION_CANCELED = "invitation_canceled";

    // delivery_info.type values (the SDK's RingingSource)
    static final String DELIVERY_PUSH = "push";
    static final String DELIVERY_WS = "ws";
    static final String DELIVERY_RETRIEVING = "cmd_retrieving";
    static final String DELIVERY_API = "api";

    // FCM data key and receiver types
    static final String PUSH_DATA_KEY = "sendbird_call";
    static final String RECEIVER_USER = "user";
    static final String RECEIVER_CLIENT = "client";
    static final String RECEIVER_SIBLING = "sibling";

    // user roles and end results of a direct call log
    static final String ROLE_CALLER = "dc_caller";
    static final String ROLE_CALLEE = "dc_callee";
    static final String RESULT_NONE = "none";
    static final String RESULT_NO_ANSWER = "no_answer";
    static final String RESULT_CANCELED = "canceled";
    static final String RESULT_DECLINED = "declined";
    static final String RESULT_COMPLETED = "completed";
    static final String RESULT_TIMED_OUT = "timed_out";
    static final String RESULT_CONNECTION_LOST = "connection_lost";
    static final String RESULT_UNKNOWN = "unknown";

    // keys of the missed-signal snapshot (the SDK's DirectCallSnapshot), describing the remote party
    static final String SNAPSHOT_AUDIO = "is_audio_enabled";
    static final String SNAPSHOT_VIDEO = "is_video_enabled";
    static final String SNAPSHOT_CUSTOM_ITEMS = "custom_item_snapshot";
    static final String SNAPSHOT_CUSTOM_ITEMS_MAP = "custom_items";
    static final String SNAPSHOT_CUSTOM_ITEMS_AFFECTED_AT = "affected_at";
    static final String SNAPSHOT_RECORDING = "recording_snapshot";
    static final String RECORDING_ON = "recording";

    // rooms
    static final String ROOM_OPEN = "open";
    static final String ROOM_DELETED = "deleted";
    static final String ROOM_TYPE_VIDEO = "small_room_for_video";
    static final String ROOM_TYPE_AUDIO = "large_room_for_audio_only";
    static final String PARTICIPANT_ENTERED = "entered";
    static final String PARTICIPANT_CONNECTED = "connected";
    static final String PARTICIPANT_EXITED = "exited";
    static final String REASON_TIMEOUT = "timeout";
    static final String REASON_SIBLING_KICKED = "sibling_kicked";

    // error codes the SDK knows (SendBirdError)
    static final int ERR_INVALID_CALL_STATUS = 1400101;
    static final int ERR_CALL_DOES_NOT_EXIST = 1400102;
    static final int ERR_CALLEE_DOES_NOT_EXIST = 1400103;
    static final int ERR_DIAL_MYSELF = 1400104;
    static final int ERR_NO_PERMISSION = 1400105;
    static final int ERR_CALLEE_NEVER_AUTHENTICATE = 1400106;
    static final int ERR_PARTICIPANTS_LIMIT_EXCEEDED_IN_ROOM = 1400120;
    static final int ERR_INVALID_PARTICIPANT_ID = 1400121;
    static final int ERR_CLIENT_ID_ALREADY_EXISTS = 1400122;
    static final int ERR_INVALID_REQUEST = 1400123;
    static final int ERR_ENDPOINT_TO_SEND_STREAM_ALREADY_EXISTS = 1400124;
    static final int ERR_SERVER_INTERNAL_ERROR = 1400999;
}
