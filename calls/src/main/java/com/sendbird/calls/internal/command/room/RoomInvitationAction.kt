/*
 * Defines three room invitation actions, each holding a lowercase string in `action`.
 */
package com.sendbird.calls.internal.command.room

enum class RoomInvitationAction(val action: String) {
    RECEIVE("receive"),
    ACCEPT("accept"),
    DECLINE("decline")
}
