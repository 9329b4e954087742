/*
 * Builds a PeerConnectionClient from the given arguments and logs the call. All setup happens in
 * that constructor, so the returned client already has its peer connection built and its audio
 * manager start posted.
 */
package com.sendbird.call;

import android.content.Context;

import java.util.List;

import org.webrtc.PeerConnection;

class PeerConnectionClientFactory {
    static PeerConnectionClient create(Context context,
                                       boolean isVideoCall,
                                       CallOptions callOptions,
                                       List<PeerConnection.IceServer> iceServers,
                                       _PeerConnectionClient.PeerConnectionEvents peerConnectionEvents) {
        Logger.d("[PeerConnectionClientFactory] create()");
        PeerConnectionClient peerConnectionClient = new PeerConnectionClient(
                context,
                isVideoCall,
                callOptions,
                iceServers,
                peerConnectionEvents);

        return peerConnectionClient;
    }
}
