/*
 * Callback invoked with the DirectCall that has started ringing.
 */
package com.sendbird.calls;

interface RingingListener {
    void onRinging(DirectCall call);
}
