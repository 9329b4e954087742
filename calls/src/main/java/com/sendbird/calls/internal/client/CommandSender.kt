/*
 * Declares what a command transport offers: sending requests with a reply callback, fetching call
 * commands, setting the session token, teardown and push delivery; connectWebSocket defaults to
 * doing nothing.
 */
package com.sendbird.calls.internal.client

import com.sendbird.calls.SendBirdException
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.Request

internal interface CommandSender {
    fun connectWebSocket() {}
    fun send(request: Request?, handler: ((Command?, SendBirdException?) -> Unit)?)
    fun retrieveCommands(callIds: List<String>, handler: CompletionHandler?)
    fun setSessionToken(sessionToken: String)
    fun destroy()
    fun onPushMessageReceived(command: Command)
}
