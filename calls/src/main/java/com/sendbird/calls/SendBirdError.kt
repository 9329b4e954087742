/*
 * Holds the integer error codes as constants and turns a code into a readable message.
 * getErrorString looks the code up in one `when` and returns a fixed English sentence, or an empty
 * string for any code it has no branch for. The helpers in SendBirdException call it to build each
 * exception's message and then attach the same code, so a code's constant and its message text are
 * kept together here. The internal aliases carry the same values as public codes, so they need no
 * branches of their own.
 */
package com.sendbird.calls

/**
 * Codes are grouped by block: 18001xx common, 18002xx http, 18003xx validation, 18004xx and
 * 18006xx direct call, 18007xx group call, 18008xx hold. Codes starting 14001 are the server's.
 */
object SendBirdError {
    // Common
    const val DIAL_CANCELED = 1800100
    const val MY_USER_ID_NOT_ALLOWED = 1800101

    // http
    const val ERR_REQUEST_FAILED = 1800200
    /**
     * Codes in a block need not be consecutive: the http block jumps from 1800200 to 1800203.
     */
    const val ERR_NO_RESPONSE_DUE_TO_TIMEOUT = 1800203
    const val ERR_REQUEST_FAILED_DUE_TO_WEBSOCKET_CONNECTION_LOST = 1800204
    const val ERR_WRONG_RESPONSE = 1800205
    const val ERR_QUERY_IN_PROGRESS = 1800206
    const val INTERNAL_SERVER_ERROR = 1800207
    const val ERR_MALFORMED_DATA = 1800208

    // Validation
    const val INVALID_PARAMETER_VALUE = 1800300
    const val INVALID_PARAMETER_TYPE = 1800301
    const val INSTANCE_NOT_INITIALIZED = 1800302
    const val USER_NOT_AUTHENTICATED = 1800303

    // DirectCall
    const val CAMERA_ALREADY_SWITCHING = 1800400
    const val ERR_CAMERA_SWITCH = 1800401
    const val ERR_CHANGING_AUDIO_DEVICE = 1800402

    /**
     * These capture codes form a 18006xx group inside the direct-call section. Recording starts at
     * 1800610, and hold-state checks use 1800631.
     */
    const val ERR_CAPTURE_NOT_ALLOWED_ON_AUDIO_CALL = 1800600
    const val ERR_VIDEO_VIEW_NOT_READY = 1800601
    const val ERR_VIDEO_CALL_NOT_CONNECTED_YET = 1800602
    const val FAILED_TO_GET_IMAGE_FROM_THE_MEDIA_STREAM = 1800603

    const val ERR_CALL_NOT_CONNECTED_YET = 1800610
    const val ERR_WRONG_RECORDING_TYPE_FOR_AUDIO_CALL = 1800611
    const val ERR_RECORDING_ALREADY_IN_PROGRESS = 1800612
    const val ERR_FAILED_TO_OPEN_FILE = 1800613
    const val ERR_FAILED_TO_START_RECORDING = 1800614
    const val ERR_FAILED_TO_STOP_RECORDING = 1800615
    const val ERR_NOT_SUPPORTED_OS_VERSION_FOR_RECORDING = 1800616
    /**
     * The capture-on-hold check uses this code through the ERROR_CAPTURE_VIDEO_ON_HOLD alias, so
     * both names produce the same message.
     */
    const val ERR_CALL_ON_HOLD = 1800631

    // Hold
    const val ERR_DIRECT_CALL_ALREADY_HOLD = 1800801
    const val ERR_DIRECT_CALL_NOT_HELD = 1800802
    const val ERR_UNHOLD_BLOCKED = 1800803
    const val ERR_HOLD_CANCELED_BY_UNHOLD = 1800804

    // Names used by DirectCallImpl
    internal const val ERROR_FAILED_TO_SWITCH_CAMERA = ERR_CAMERA_SWITCH
    internal const val ERROR_INVALID_RESPONSE = ERR_MALFORMED_DATA
    internal const val ERROR_INVALID_CALL_TYPE = ERR_CAPTURE_NOT_ALLOWED_ON_AUDIO_CALL
    internal const val ERROR_CAPTURE_VIDEO_NOT_CONNECTED = ERR_VIDEO_CALL_NOT_CONNECTED_YET
    internal const val ERROR_CAPTURE_VIDEO_ON_HOLD = ERR_CALL_ON_HOLD
    internal const val ERROR_RECORDING_NOT_CONNECTED = ERR_CALL_NOT_CONNECTED_YET
    internal const val ERROR_RECORDING_VIDEO_REQUIRED = ERR_WRONG_RECORDING_TYPE_FOR_AUDIO_CALL
    internal const val ERROR_RECORDING_ALREADY_STARTED = ERR_RECORDING_ALREADY_IN_PROGRESS
    /**
     * This alias resolves to the "couldn't start" code 1800614, not to a separate "not started"
     * code. A caller using it gets the start-failure message.
     */
    internal const val ERROR_RECORDING_NOT_STARTED = ERR_FAILED_TO_START_RECORDING
    internal const val NOT_SUPPORTED_FROM_API_18 = ERR_NOT_SUPPORTED_OS_VERSION_FOR_RECORDING
    internal const val ERROR_DIRECT_CALL_ALREADY_HOLD = ERR_DIRECT_CALL_ALREADY_HOLD
    internal const val ERROR_DIRECT_CALL_NOT_HELD = ERR_DIRECT_CALL_NOT_HELD
    internal const val ERROR_UNHOLD_BLOCKED = ERR_UNHOLD_BLOCKED
    internal const val ERROR_DIRECT_CALL_UNHOLD = ERR_HOLD_CANCELED_BY_UNHOLD

    // Group call
    const val ERR_PARTICIPANT_ALREADY_IN_ROOM = 1800700
    const val ERR_ENTERING_ROOM_STILL_IN_PROGRESS = 1800701
    const val ERR_PARTICIPANT_NOT_IN_ROOM = 1800702
    const val ERR_EXITING_ROOM_STILL_IN_PROGRESS = 1800703
    const val ERR_FAILED_TO_ESTABLISH_CONNECTION_TO_SEND_STREAM = 1800704
    const val ERR_FAILED_TO_ESTABLISH_CONNECTION_TO_RECEIVE_STREAM = 1800705
    const val ERR_LOCAL_PARTICIPANT_LOST_CONNECTION = 1800706

    // Server's
    const val ERR_SERVER_INTERNAL_ERROR = 1400999
    const val ERR_INVALID_CALL_STATUS = 1400101
    const val ERR_CALL_DOES_NOT_EXIST = 1400102
    const val ERR_CALLEE_DOES_NOT_EXIST = 1400103
    const val ERR_DIAL_MYSELF = 1400104
    const val ERR_NO_PERMISSION = 1400105
    const val ERR_CALLEE_NEVER_AUTHENTICATE = 1400106

    /**
     * This second server group starts at 1400120 and covers room and participant requests.
     */
    const val ERR_PARTICIPANTS_LIMIT_EXCEEDED_IN_ROOM = 1400120
    const val ERR_INVALID_PARTICIPANT_ID = 1400121
    const val ERR_CLIENT_ID_ALREADY_EXISTS = 1400122
    const val ERR_INVALID_REQUEST = 1400123
    const val ERR_ENDPOINT_TO_SEND_STREAM_ALREADY_EXISTS = 1400124

    /**
     * JvmOverloads also gives Java callers a one-argument form, with invalidParameter defaulting
     * to empty.
     */
    @JvmOverloads
    internal fun getErrorString(errorCode: Int, invalidParameter: String = ""): String {
        // The `when` compares the code by value and returns the first matching branch. Because
        // aliases equal their public codes, adding a branch for an alias would duplicate an
        // existing label and could never be reached.
        return when (errorCode) {
            // With getSendBirdException(DIAL_CANCELED), the exception carries code 1800100 and
            // exactly this sentence as its message.
            DIAL_CANCELED -> "Call canceled before receiving a callback."
            MY_USER_ID_NOT_ALLOWED -> "The caller can't dial their own user ID."

            ERR_REQUEST_FAILED -> "The http request failed."
            ERR_NO_RESPONSE_DUE_TO_TIMEOUT -> "The request failed to receive a response due to timeout."
            ERR_REQUEST_FAILED_DUE_TO_WEBSOCKET_CONNECTION_LOST -> "The request failed because the websocket connection is lost."
            ERR_WRONG_RESPONSE -> "The response contains an unexpected object type of data."
            ERR_QUERY_IN_PROGRESS -> "The previous query is still in progress."
            INTERNAL_SERVER_ERROR -> "An internal server error has occurred."
            ERR_MALFORMED_DATA -> "The data format of the response is invalid."

            // Only these two messages use invalidParameter, and they insert it verbatim; every
            // other code ignores it.
            INVALID_PARAMETER_VALUE -> "$invalidParameter is an invalid or empty value."
            // getSendBirdException(errorCode) passes no parameter name, so with this code the
            // default is inserted in place of $invalidParameter. Only getErrorString callers that
            // pass a name get it into this sentence.
            INVALID_PARAMETER_TYPE -> "The data type of $invalidParameter is invalid."
            // SendBirdException.initRuntimeException repeats this text by hand. Editing one does
            // not update the other.
            INSTANCE_NOT_INITIALIZED -> "SendBirdCall instance not initialized."
            USER_NOT_AUTHENTICATED -> "The user is not authenticated."

            CAMERA_ALREADY_SWITCHING -> "Camera is already switching."
            ERR_CAMERA_SWITCH -> "A camera switch error has occurred."
            ERR_CHANGING_AUDIO_DEVICE -> "An error occurred while changing audio device."

            ERR_CAPTURE_NOT_ALLOWED_ON_AUDIO_CALL -> "Capturing a video view isn't allowed while on an audio call."
            ERR_VIDEO_VIEW_NOT_READY -> "A video view isn't ready to be captured."
            ERR_VIDEO_CALL_NOT_CONNECTED_YET -> "A video call isn't connected yet therefore can't capture a video view."
            FAILED_TO_GET_IMAGE_FROM_THE_MEDIA_STREAM -> "An error occurred while getting an image form the video stream."
            ERR_CALL_NOT_CONNECTED_YET -> "A call isn\u2019t connected yet therefore can\u2019t start media recording."
            ERR_WRONG_RECORDING_TYPE_FOR_AUDIO_CALL -> "A wrong recording type is selected in an audio call."
            ERR_RECORDING_ALREADY_IN_PROGRESS -> "An ongoing recording session is already in progress."
            ERR_FAILED_TO_OPEN_FILE -> "Couldn't open a recording file due to an error."
            ERR_FAILED_TO_START_RECORDING -> "Couldn't start a recording session due to an error."
            ERR_FAILED_TO_STOP_RECORDING -> "Coudln't stop a recording session due to an error."
            ERR_NOT_SUPPORTED_OS_VERSION_FOR_RECORDING -> "The operating system version doesn't support media recording."
            ERR_CALL_ON_HOLD -> "The call is on hold."

            ERR_DIRECT_CALL_ALREADY_HOLD -> "The call is already on hold."
            ERR_DIRECT_CALL_NOT_HELD -> "The call is not on hold."
            // Used when unhold is refused because another call is active. Its alias is
            // ERROR_UNHOLD_BLOCKED.
            ERR_UNHOLD_BLOCKED -> "The call can't be unheld while another call is active."
            ERR_HOLD_CANCELED_BY_UNHOLD -> "The hold request was canceled by unhold."

            ERR_PARTICIPANT_ALREADY_IN_ROOM -> "The participant is trying to enter the same room they're already in."
            ERR_ENTERING_ROOM_STILL_IN_PROGRESS -> "The participant is trying to enter the room while the previous request is still in progress."
            ERR_PARTICIPANT_NOT_IN_ROOM -> "The participant is not in the room and the request can't be processed."
            ERR_EXITING_ROOM_STILL_IN_PROGRESS -> "The participant is trying to exit the same room."
            ERR_FAILED_TO_ESTABLISH_CONNECTION_TO_SEND_STREAM -> "Couldn't establish a connection to send media streaming."
            ERR_FAILED_TO_ESTABLISH_CONNECTION_TO_RECEIVE_STREAM -> "Couldn't establish a connection to receive media streaming."
            // This is the last listed code. Any code added above without a branch here returns the
            // empty default, and the exception helpers then produce an empty or suffix-only
            // message.
            ERR_LOCAL_PARTICIPANT_LOST_CONNECTION -> "The local participant exited the room due to lost connection."

            else -> ""
        }
    }
}
