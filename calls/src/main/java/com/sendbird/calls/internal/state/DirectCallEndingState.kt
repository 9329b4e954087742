/*
 * Runs the whole ending sequence inside onCreate: it stamps the end time, dispatches ENDED, and
 * flushes stats with false only when another device accepted. It then moves straight on to the
 * ended state, so nothing stays in this state.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCallImpl
import com.sendbird.calls.DirectCallEndResult

internal class DirectCallEndingState : DirectCallState() {

    override val stateName: String = DirectCallEndingState::class.java.simpleName

    override fun onCreate(context: DirectCallStateManager) {
        context.directCall.run {
            updateEndedAt()

            dispatchEvent(DirectCallImpl.DirectCallEventType.ENDED)
            statsManager.flush(endResult != DirectCallEndResult.OTHER_DEVICE_ACCEPTED)
        }

        context.changeState(DirectCallEndedState())
    }

    override fun onDestroy(context: DirectCallStateManager) {

    }
}
