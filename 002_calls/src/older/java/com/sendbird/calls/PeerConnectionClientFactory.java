/*
 * Builds a PeerConnectionClient for the given context, call type and event listener, logging each
 * creation.
 */
package com.sendbird.calls;

import android.content.Context;

class PeerConnectionClientFactory {

    static PeerConnectionClient create(Context context, boolean isVideoCall, PeerConnectionEvents peerConnectionEvents) {
        Logger.d("[PeerConnectionClientFactory] create()");
        return new PeerConnectionClient(context, isVideoCall, peerConnectionEvents);
    }

}
