package com.sendbird.call;

/**
 * Defines for various types of exceptions that come with {@link SendBirdException#getCode()} of {@link SendBirdException}
 * instances for Local, CallManagement, and communication.
 */
public class SendBirdError {
    /************************** Call exceptions *****************************/
    /**
     * Occurred when dial canceled internally.
     */
    public static final int DIAL_CANCELED = 1_800_100;

    /**
     * Occurred when dial myself.
     */
    public static final int DIAL_MYSELF = 1_800_101;

    /************************** Communication exceptions ************************/
    /** Occurred when http request failed.  */
    public static final int HTTP_REQUEST_FAILED  = 1_800_200;

    /** Occurred when ws response from server timed out.  */
    public static final int WS_RESPONSE_TIMEOUT  = 1_800_203;

    /** Occurred when ws connection lost.  */
    public static final int WS_CONNECTION_LOST  = 1_800_204;

    /** Occurred when an invalid response received  */
    public static final int INVALID_RESPONSE = 1_800_205;

    /** Occurred when query started while a query was in progress   */
    public static final int QUERY_IN_PROGRESS = 1_800_206;

    /** Occurred when an internal server error happened.   */
    public static final int INTERNAL_SERVER_ERROR = 1_800_207;

    /** Occurred when malformed data was received.   */
    public static final int MALFORMED_DATA = 1_800_208;

    /**************************************************/
    /** Occurred when a given parameter is null, length of text is 0, or out of range  */
    public static final int INVALID_PARAMETER = 1_800_300;

    /** Occurred when a given parameter is of an invalid type */
    public static final int INVALID_PARAMETER_TYPE = 1_800_301;

    /** Occurred when SendBirdCall hasn't been initialized */
    public static final int SENDBIRDCALL_NOT_INITIALIZED = 1_800_302;

    /** Occurred when a method that needs an authenticated user ran before authenticate() */
    public static final int NOT_AUTHENTICATED = 1_800_303;

    /***************************** Other exceptions ***************************/
    /** Occurred when an unknown error happened */
    static final int UNKNOWN_ERROR = 1_800_999;

    /**
     * Gets the error message for a given Sendbird error code.
     *
     * @param errorCode The errorCode returned in error handling logics.
     * @return The error message, or an empty string for an unknown code.
     */
    static String getErrorString(int errorCode) {
        // Codes are grouped by hundreds above 1_800_000: 1xx calls, 2xx communication, 3xx local
        // parameter and state checks, 999 unknown. Any code not listed, 0 included, maps to an
        // empty string.
        switch (errorCode) {
            // Call Exceptions
            case DIAL_CANCELED:
                // Each new constant needs a case here, or exceptions built from it get an empty
                // message.
                return "Dial canceled.";
            case DIAL_MYSELF:
                return "Dial myself.";

            // Communication exceptions
            case HTTP_REQUEST_FAILED:
                return "Http request failed.";
            case WS_RESPONSE_TIMEOUT:
                return "WS response timeout.";
            case WS_CONNECTION_LOST:
                return "WS connection lost.";
            case INVALID_RESPONSE:
                return "Invalid response.";
            case QUERY_IN_PROGRESS:
                return "Query in progress.";
            case INTERNAL_SERVER_ERROR:
                return "Internal server error.";
            case MALFORMED_DATA:
                return "Malformed data.";

            // Local exceptions
            case INVALID_PARAMETER:
                return "Invalid parameter.";
            case INVALID_PARAMETER_TYPE:
                return "Invalid parameter type.";
            case SENDBIRDCALL_NOT_INITIALIZED:
                return "SendBirdCall not initialized.";
            case NOT_AUTHENTICATED:
                return "Not authenticated.";

            case UNKNOWN_ERROR:
                return "Unknown error.";

            default:
                return "";
        }
    }
}
