/*
 * Tears a call down: onCreate stops the connection timer and closes the call, then it waits for
 * the peer connection to report closure before moving to ending.
 */
package com.sendbird.calls.internal.state

internal class DirectCallClosingState : DirectCallState() {

    override val stateName: String = DirectCallClosingState::class.java.simpleName

    override fun onCreate(context: DirectCallStateManager) {
        context.stopConnectionTimer()
        context.directCall.close()
    }

    override fun onPeerConnectionClosed(context: DirectCallStateManager) {
        super.onPeerConnectionClosed(context)
        context.changeState(DirectCallEndingState())
    }

    override fun onDestroy(context: DirectCallStateManager) {
    }
}
