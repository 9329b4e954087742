/*
 * Defines the acknowledgement parsed for a timeout end; it only fixes the end result that its
 * BaseEndResponse parent exposes.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.internal.command.Constants.CALL
import com.sendbird.calls.internal.command.Constants.TYPE_TIMEOUT_ACK

/**
 * Acknowledgement (TYPE_TIMEOUT_ACK) of a timeout end; reports TIMED_OUT.
 */
internal class TimeoutResponse : BaseEndResponse(CALL, TYPE_TIMEOUT_ACK) {

    /**
     * A getter with no backing field, so every read returns this constant and no parsed field can
     * change it.
     */
    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.TIMED_OUT

}
