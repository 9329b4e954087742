package com.sendbird.calls.internal.state

/**
 * Final state. It stops the alive timer and handles no events itself.
 */
internal class DirectCallEndedState : DirectCallState() {

    override val stateName: String = DirectCallEndedState::class.java.simpleName

    override fun onCreate(context: DirectCallStateManager) {
        context.directCall.stopAliveTimer()
    }

    override fun onDestroy(context: DirectCallStateManager) {
    }
}
