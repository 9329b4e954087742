/*
 * Single entry point for a PeerConnectionClient. The client it returns has already created its
 * peer connection and, when video is enabled, a camera capturer.
 */
package com.sendbird.calls;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;

import org.webrtc.PeerConnection;

class PeerConnectionClientFactory {
    @NonNull
    static PeerConnectionClient create(Context context, boolean videoCallEnabled, List<PeerConnection.IceServer> iceServers, PeerConnectionEvents peerConnectionEvents) {
        Logger.d("[PeerConnectionClientFactory] create()");

        return new PeerConnectionClient(context, videoCallEnabled, iceServers, peerConnectionEvents);
    }
}
