package com.sendbird.calls;

import android.support.annotation.NonNull;

/**
 * DirectCallEndingState is the state for finishing up the direct call.
 */
class DirectCallEndingState extends DirectCallState {
    /**
     * Returns the name of the state.
     * @return the name of the state
     */
    @NonNull
    @Override
    String getStateName() {
        return DirectCallEndingState.class.getSimpleName();
    }

    /**
     * Performed when entering the state.
     * @param directCall the direct call for which this state applies
     */
    @Override
    void onCreate(DirectCall directCall) {
        // The end time is recorded before ENDED is dispatched, so listeners see it already set.
        directCall.updateEndedAt();
        directCall.dispatchEvent(DirectCall.DirectCallEventType.ENDED);
        // This state moves straight on to ended and starts no timer, so onDestroy has nothing to
        // stop.
        directCall.changeState(new DirectCallEndedState());
    }

    /**
     * Performed when exiting the state.
     * @param directCall the direct call for which this state applies
     */
    @Override
    void onDestroy(DirectCall directCall) {}
}
