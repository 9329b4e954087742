/*
 * Creates the call's peer connection client. Setup is not done when this returns, because the
 * client's constructor posts it to the UI thread.
 */
package com.sendbird.calls;

import android.content.Context;

import java.util.List;

import org.webrtc.PeerConnection;

class PeerConnectionClientFactory {

    static PeerConnectionClient create(Context context, boolean isVideoCall, CallOptions callOptions, List<PeerConnection.IceServer> iceServers,
                                       _PeerConnectionClient.PeerConnectionEvents peerConnectionEvents) {
        Logger.d("[PeerConnectionClientFactory] create()");
        return new PeerConnectionClient(context, isVideoCall, callOptions, iceServers, peerConnectionEvents);
    }
}
