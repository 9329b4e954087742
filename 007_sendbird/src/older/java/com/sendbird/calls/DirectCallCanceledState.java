/*
 * Transient state that dispatches RINGING on entry and moves straight to closing.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

class DirectCallCanceledState extends DirectCallState {

    @NonNull
    @Override
    String getStateName() {
        return DirectCallCanceledState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCallStateManager context) {
        context.getDirectCall().dispatchEvent(DirectCall.DirectCallEventType.RINGING);
        context.changeState(new DirectCallClosingState());
    }

    @Override
    void onDestroy(DirectCallStateManager context) {

    }
}
