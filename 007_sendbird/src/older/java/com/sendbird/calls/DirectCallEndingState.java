/*
 * On entry it records the end time, dispatches ENDED and moves to the ended state. The end time is
 * updated before dispatch, so listeners see it set.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

class DirectCallEndingState extends DirectCallState {

    @NonNull
    @Override
    String getStateName() {
        return DirectCallEndingState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCallStateManager context) {
        context.getDirectCall().updateEndedAt();
        context.getDirectCall().dispatchEvent(DirectCall.DirectCallEventType.ENDED);
        context.changeState(new DirectCallEndedState());
    }

    @Override
    void onDestroy(DirectCallStateManager context) {

    }
}
