/*
 * Represents a CALL push that ends a call for an unknown cause, mapping it to UNKNOWN;
 * BaseEndPushCommand handles the rest.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.internal.command.Constants.CALL
import com.sendbird.calls.internal.command.Constants.TYPE_UNKNOWN_END

internal class UnknownEndPushCommand : BaseEndPushCommand(CALL, TYPE_UNKNOWN_END) {

    override val endResult: DirectCallEndResult
        get() = DirectCallEndResult.UNKNOWN
}
