/*
 * On entry, dispatches a RINGING event for the call and passes straight to the closing state, so
 * the call never rests here.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCallImpl

// 콜이 취소된 상태
internal class DirectCallCanceledState : DirectCallState() {

    override val stateName: String = DirectCallCanceledState::class.java.simpleName

    override fun onCreate(context: DirectCallStateManager) {
        context.directCall.dispatchEvent(DirectCallImpl.DirectCallEventType.RINGING)
        context.changeState(DirectCallClosingState())
    }

    override fun onDestroy(context: DirectCallStateManager) {
    }
}
