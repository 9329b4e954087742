package com.sendbird.calls.internal.directcall

import com.sendbird.calls.RoomInvitation

/**
 * Set by RoomManager on every room it builds, so an invitation received in any room reaches the
 * SendBirdCallListeners.
 */
internal interface RoomInternalListener {
    fun onInvitationReceived(invitation: RoomInvitation)
}
