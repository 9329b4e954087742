/*
 * Reports a failed authentication by passing a null user and the given exception to the optional
 * handler.
 */
package com.sendbird.calls.internal

import com.sendbird.calls.SendBirdException
import com.sendbird.calls.handler.AuthenticateHandler

internal class AuthenticateFailureAction(
    private val handler: AuthenticateHandler?,
    private val e: SendBirdException?,
) : () -> Unit {
    override fun invoke() {
        handler?.onResult(null, e)
    }
}
