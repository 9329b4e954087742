package com.sendbird.calls.internal.pc

import android.content.Context
import com.sendbird.calls.internal.util.Logger
import org.webrtc.EglBase

internal object PeerConnectionClientFactory {
    /**
     * Synchronized on the object, so concurrent callers build clients one at a time. Defaults give
     * an active, initiating video call sending and receiving both media, with an empty id and no
     * shared EglBase. A group call's endpoint needs no ICE servers from signaling and is renewed
     * instead of restarting ICE. The audio and video flags are applied once the client exists.
     */
    @Synchronized
    internal fun createPeerConnectionClient(
        context: Context,
        isVideoCall: Boolean = true,
        isInitiator: Boolean = true,
        isGroupCall: Boolean = false,
        status: PeerConnectionClientStatus = PeerConnectionClientStatus.ACTIVE,
        peerConnectionId: String = "",
        sharedEglBase: EglBase? = null,
        isIceServerRequired: Boolean = !isGroupCall,
        useIceRestart: Boolean = !isGroupCall,
        isAudioEnabled: Boolean = true,
        isVideoEnabled: Boolean = true,
        audioDirection: Direction = Direction.SEND_RECV,
        videoDirection: Direction = Direction.SEND_RECV
    ): PeerConnectionClient {
        Logger.d("[PeerConnectionClientFactory] createPeerConnectionClient()")
        return PeerConnectionClient(
            context,
            isVideoCall,
            isInitiator,
            status,
            peerConnectionId,
            sharedEglBase,
            isIceServerRequired,
            useIceRestart,
            audioDirection,
            videoDirection,
        ).apply {
            setAudioEnabled(isAudioEnabled)
            setVideoEnabled(isVideoEnabled, isInitialValue = true)
        }
    }
}
