package com.sendbird.call;

/**
 * Represents an errors for communication, CallManagement, or local invalid operations based on exception code.
 *
 * @see SendBirdError
 */
public final class SendBirdException extends Exception {
    protected int code;

    /**
     * Gets an error code.
     *
     * @return  int : Error code
     */
    public int getCode() {
        return code;
    }
    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Constructs a SendBirdException with the specified detail message. It initialize error code as 0.
     *
     * @param message The detail message (which is saved for later retrieval by the getMessage() method).
     */
    public SendBirdException(String message) {
        super(message);
        // Zero is not a SendBirdError code. It marks an exception created without one.
        setCode(0);
    }

    /**
     * Constructs a SendBirdException with the specified detail message and error code.
     * @param message The detail message (which is saved for later retrieval by the getMessage() method).
     * @param code The error code (which is saved for later retrieval by the getCode() method).
     * @see #getCode()
     */
    public SendBirdException(String message, int code) {
        super(message);
        setCode(code);
    }

    /**
     * Unchecked, so getInstance() callers need no throws clause. A missing init() surfaces as a
     * thrown exception rather than a handler result.
     */
    static RuntimeException getInitRuntimeException() {
        return new RuntimeException("SendBirdCall instance hasn't been initialized.");
    }

    static SendBirdException getSendBirdException(int errorCode) {
        return new SendBirdException(SendBirdError.getErrorString(errorCode), errorCode);
    }

    static SendBirdException getSendBirdExceptionWithMessage(int errorCode, String message) {
        String errorMessage = SendBirdError.getErrorString(errorCode);
        // Example: INVALID_PARAMETER with "Tried to dial to current user." gives "Invalid
        // parameter. (Tried to dial to current user.)". A null or empty message adds nothing.
        if (message != null && message.length() > 0) {
            errorMessage += (" (" + message + ")");
        }

        return new SendBirdException(errorMessage, errorCode);
    }
}
