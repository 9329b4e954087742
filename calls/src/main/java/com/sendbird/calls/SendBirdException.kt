/*
 * Exception type that carries an integer error code beside its message, with internal factories
 * that build the message from SendBirdError strings.
 */
package com.sendbird.calls

class SendBirdException : Exception {
    /**
     * Stays 0 when the message-only constructor is used.
     */
    var code: Int = 0

    constructor(message: String?) : super(message)

    constructor(message: String?, code: Int) : super(message) {
        this.code = code
    }

    companion object {
        @JvmStatic
        internal val initRuntimeException: RuntimeException
            get() {
                // The getter builds a new RuntimeException on every access rather than reusing
                // one.
                return RuntimeException("SendBirdCall instance not initialized.")
            }

        @JvmStatic
        internal fun getSendBirdException(errorCode: Int): SendBirdException {
            return SendBirdException(SendBirdError.getErrorString(errorCode), errorCode)
        }

        @JvmStatic
        internal fun getSendBirdException(invalidParameter: String): SendBirdException {
            val errorCode = SendBirdError.INVALID_PARAMETER_VALUE
            return SendBirdException(SendBirdError.getErrorString(errorCode, invalidParameter), errorCode)
        }

        @JvmStatic
        internal fun getSendBirdExceptionWithMessage(errorCode: Int, message: String?): SendBirdException {
            // For example, a message "timeout" gives the base error string followed by "
            // (timeout)", while a null or empty message leaves the base string unchanged.
            var errorMessage = SendBirdError.getErrorString(errorCode)
            if (!message.isNullOrEmpty()) {
                errorMessage += " ($message)"
            }

            return SendBirdException(errorMessage, errorCode)
        }
    }
}
