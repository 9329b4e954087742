/*
 * On entry it asks the call to close and waits in this state until onClosed reports completion.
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
        context.getDirectCall().close();
    }

    @Override
    void onDestroy(DirectCallStateManager context) {

    }

    @Override
    public void onClosed(DirectCallStateManager context) {
        super.onClosed(context);
        // Ending dispatches ENDED, so this event comes only after the close has finished.
        context.changeState(new DirectCallEndingState());
    }
}
