/*
 * Callback invoked with the DirectCall that is ringing.
 */
package com.sendbird.call;

interface RingingListener {
    void onRinging(DirectCall call);
}
