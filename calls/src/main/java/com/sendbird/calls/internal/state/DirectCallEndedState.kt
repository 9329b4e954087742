package com.sendbird.calls.internal.state

/**
 * Final state. It stops the alive timer, releases the call's hold on the sound manager once, and
 * handles no events itself.
 */
internal class DirectCallEndedState : DirectCallState() {

    override val stateName: String = DirectCallEndedState::class.java.simpleName

    override fun onCreate(context: DirectCallStateManager) {
        context.directCall.stopAliveTimer()
        context.directCall.releaseSoundManager()
    }

    override fun onDestroy(context: DirectCallStateManager) {
    }
}
