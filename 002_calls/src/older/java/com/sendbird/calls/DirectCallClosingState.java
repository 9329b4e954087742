/*
 * The call state that stops the connection timer and closes the call, then moves to the ending
 * state once the close is reported.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

class DirectCallClosingState extends DirectCallState {
    @NonNull
    @Override
    String getStateName() {
        return DirectCallClosingState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCallStateManager context) {
        context.stopConnectionTimer();
        // The timer is stopped first so a late timeout cannot fire while the call is closing.
        context.getDirectCall().close();
    }

    @Override
    void onDestroy(DirectCallStateManager context) {}

    @Override
    public void onClosed(DirectCallStateManager context) {
        super.onClosed(context);

        context.changeState(new DirectCallEndingState());
    }
}
