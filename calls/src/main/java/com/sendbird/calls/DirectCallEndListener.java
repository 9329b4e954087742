/*
 * Callback that receives the DirectCall once it has ended.
 */
package com.sendbird.calls;

interface DirectCallEndListener {
    void onEnded(DirectCall call);
}
