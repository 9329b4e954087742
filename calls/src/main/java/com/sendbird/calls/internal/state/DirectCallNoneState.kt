/*
 * Overrides only onCreate and onDestroy, both empty, so every event falls to the defaults in
 * DirectCallState.
 */
package com.sendbird.calls.internal.state

internal class DirectCallNoneState : DirectCallState() {

    override val stateName: String = DirectCallNoneState::class.java.simpleName

    override fun onCreate(context: DirectCallStateManager) {
    }

    override fun onDestroy(context: DirectCallStateManager) {
    }
}
