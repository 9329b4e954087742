/*
 * Reports a successful authentication by passing main's current user, read when the action runs,
 * to the handler.
 */
package com.sendbird.calls.internal

import com.sendbird.calls.handler.AuthenticateHandler

internal class AuthenticateSuccessAction(
    private val handler: AuthenticateHandler?,
    private val main: SendBirdCallMain
) : () -> Unit {
    override fun invoke() {
        handler?.onResult(main.currentUser, null)
    }
}
