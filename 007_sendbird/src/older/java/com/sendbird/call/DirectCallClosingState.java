/*
 * On entry, it calls close on the call. It then waits for onClosed before moving to Ending.
 */
package com.sendbird.call;

import android.support.annotation.NonNull;

class DirectCallClosingState extends DirectCallState {
    @NonNull
    @Override
    String getStateName() {
        return DirectCallClosingState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCall call) {
        call.close();
    }

    @Override
    void onDestroy(DirectCall call) {
    }

    @Override
    void onClosed(DirectCall call) {
        super.onClosed(call);
        call.changeState(new DirectCallEndingState());
    }
}
