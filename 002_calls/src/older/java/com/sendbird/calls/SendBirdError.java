/*
 * Holds the SDK's integer error codes as public constants and turns a code into a readable message
 * through getErrorString, whose one-argument overload delegates to the two-argument form. The
 * codes come in blocks of a hundred that share a prefix. Every 1800xxx code has a message. None of
 * the 1400xxx codes do. Two of the messages embed the name of the offending parameter.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class SendBirdError {
    /**
     * Each constant is a plain int, so callers compare codes with == or a switch. The 1800xxx
     * values must stay distinct because they appear as case labels in getErrorString, and
     * duplicate labels would not compile.
     */
    public static final int DIAL_CANCELED = 1800100;
    public static final int MY_USER_ID_NOT_ALLOWED = 1800101;
    public static final int ERR_REQUEST_FAILED = 1800200;
    public static final int ERR_NO_RESPONSE_DUE_TO_TIMEOUT = 1800203;
    public static final int ERR_REQUEST_FAILED_DUE_TO_WEBSOCKET_CONNECTION_LOST = 1800204;
    public static final int ERR_WRONG_RESPONSE = 1800205;
    public static final int ERR_QUERY_IN_PROGRESS = 1800206;
    public static final int INTERNAL_SERVER_ERROR = 1800207;
    public static final int ERR_MALFORMED_DATA = 1800208;
    public static final int INVALID_PARAMETER_VALUE = 1800300;
    public static final int INVALID_PARAMETER_TYPE = 1800301;
    public static final int INSTANCE_NOT_INITIALIZED = 1800302;
    public static final int USER_NOT_AUTHENTICATED = 1800303;
    public static final int CAMERA_ALREADY_SWITCHING =1800400;
    public static final int ERR_CAMERA_SWITCH = 1800401;
    public static final int ERR_CHANGING_AUDIO_DEVICE = 1800402;

    /**
     * None of these seven codes has a case in getErrorString. ERR_SERVER_INTERNAL_ERROR does not
     * share the message of INTERNAL_SERVER_ERROR, so passing any of them returns the default
     * result unchanged.
     */
    public static final int ERR_SERVER_INTERNAL_ERROR = 1400999;
    public static final int ERR_INVALID_CALL_STATUS = 1400101;
    public static final int ERR_CALL_DOES_NOT_EXIST = 1400102;
    public static final int ERR_CALLEE_DOES_NOT_EXIST = 1400103;
    public static final int ERR_DIAL_MYSELF = 1400104;
    public static final int ERR_NO_PERMISSION = 1400105;
    public static final int ERR_CALLEE_NEVER_AUTHENTICATE = 1400106;

    /**
     * Used for codes whose message needs no parameter name. It delegates with an empty name.
     */
    @NonNull
    static String getErrorString(int errorCode) {
        return getErrorString(errorCode, "");
    }

    /**
     * Package-private. It builds the message by switching on the code, starting from a default
     * value that is returned as is for any code without a case.
     */
    @NonNull
    static String getErrorString(int errorCode, @Nullable String invalidParameter) {
        String errorStr = "";

        switch (errorCode) {
            case DIAL_CANCELED:
                errorStr = "Call canceled before receiving a callback.";
                break;
            case MY_USER_ID_NOT_ALLOWED:
                errorStr = "The caller can't dial their own user ID.";
                break;
            case ERR_REQUEST_FAILED:
                errorStr = "The http request failed.";
                break;
            case ERR_NO_RESPONSE_DUE_TO_TIMEOUT:
                errorStr = "The request failed to receive a response due to timeout.";
                break;
            case ERR_REQUEST_FAILED_DUE_TO_WEBSOCKET_CONNECTION_LOST:
                errorStr = "The request failed because the websocket connection is lost.";
                break;
            case ERR_MALFORMED_DATA:
                errorStr = "The data format of the response is invalid.";
                break;
            case ERR_WRONG_RESPONSE:
                errorStr = "The response contains an unexpected object type of data.";
                break;
            case ERR_QUERY_IN_PROGRESS:
                errorStr = "The previous query is still in progress.";
                break;
            case INTERNAL_SERVER_ERROR:
                errorStr = "An internal server error has occurred.";
                break;
            // The name is concatenated as given. With "calleeId" this yields "calleeId is an
            // invalid or empty value.", and a null name prints as the word null.
            case INVALID_PARAMETER_VALUE:
                errorStr = invalidParameter + " is an invalid or empty value.";
                break;
            // Follows the same concatenation rule as the case above, so "calleeId" gives "The data
            // type of calleeId is invalid."
            case INVALID_PARAMETER_TYPE:
                errorStr = "The data type of " + invalidParameter + " is invalid.";
                break;
            case INSTANCE_NOT_INITIALIZED:
                errorStr = "SendBirdCall instance not initialized.";
                break;
            case ERR_CAMERA_SWITCH:
                errorStr = "A camera switch error has occurred.";
                break;
            case USER_NOT_AUTHENTICATED:
                errorStr = "The user is not authenticated.";
                break;
            case ERR_CHANGING_AUDIO_DEVICE:
                errorStr = "An error occurred while changing audio device.";
                break;
            case CAMERA_ALREADY_SWITCHING:
                errorStr = "Camera is already switching.";
                break;
        }

        return errorStr;
    }
}
