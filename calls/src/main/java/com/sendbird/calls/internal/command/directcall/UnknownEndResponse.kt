/*
 * Defines the acknowledgement parsed for an unknown end; it only fixes the end result that its
 * BaseEndResponse parent exposes.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.internal.command.Constants.CALL
import com.sendbird.calls.internal.command.Constants.TYPE_UNKNOWN_END_ACK

/**
 * Acknowledgement (TYPE_UNKNOWN_END_ACK) of an unknown end; reports UNKNOWN.
 */
internal class UnknownEndResponse : BaseEndResponse(CALL, TYPE_UNKNOWN_END_ACK) {

    /**
     * A getter with no backing field, so every read returns this constant whatever the message
     * held.
     */
    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.UNKNOWN

}
