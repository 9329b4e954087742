/*
 * Pushes the call's current options to the peer connection client, doing nothing when no client is
 * set.
 */
package com.sendbird.calls

import com.sendbird.calls.internal.pc.PeerConnectionClient

internal class DirectCallImplSetCallOptions(private val peerConnectionClient: PeerConnectionClient?, private val directCall: DirectCallImpl) : () -> Unit? {
    override fun invoke() = peerConnectionClient?.setCallOptions(directCall.callOptions)
}
