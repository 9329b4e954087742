/*
 * On entry, it dispatches RINGING and moves straight to Closing, so the call raises a ringing
 * event before it closes.
 */
package com.sendbird.call;

import android.support.annotation.NonNull;

class DirectCallCanceledState extends DirectCallState {
    @NonNull
    @Override
    String getStateName() {
        return DirectCallCanceledState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCall call) {
        call.dispatchEvent(DirectCall.DirectCallEventType.RINGING);
        call.changeState(new DirectCallClosingState());
    }

    @Override
    void onDestroy(DirectCall call) {
    }
}
