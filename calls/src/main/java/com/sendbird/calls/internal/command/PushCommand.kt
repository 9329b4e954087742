package com.sendbird.calls.internal.command

/**
 * A command the server pushes unasked; messageId is used to drop duplicates.
 */
interface PushCommand : Command {
    val messageId: String
}
