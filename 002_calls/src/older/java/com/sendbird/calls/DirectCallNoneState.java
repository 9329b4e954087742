/*
 * Placeholder state with no entry or exit work; every event falls through to the base class
 * defaults, and no transition happens.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

class DirectCallNoneState extends DirectCallState {
    @NonNull
    @Override
    String getStateName() {
        return DirectCallNoneState.class.getSimpleName();
    }

    @Override
    void onCreate(DirectCallStateManager stateManager) {
    }

    @Override
    void onDestroy(DirectCallStateManager stateManager) {
    }
}
