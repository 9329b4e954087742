/*
 * Final state: on entry it only stops the alive timer and defines no transitions of its own.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

class DirectCallEndedState extends DirectCallState {

    @NonNull
    @Override
    String getStateName() {
        return DirectCallEndedState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCallStateManager context) {
        context.getDirectCall().stopAliveTimer();
    }

    @Override
    void onDestroy(DirectCallStateManager context) {

    }
}
