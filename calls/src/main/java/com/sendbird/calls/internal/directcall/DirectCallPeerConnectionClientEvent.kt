/*
 * Routes connection events from a direct call's peer connection clients to the call's state,
 * through two extension properties on DirectCallImpl. Each property builds a new handler object
 * every time it is read. The active handler forwards connected, reconnecting, closed and error
 * events to stateManager. The preparing handler, on connect, promotes the PREPARING client to
 * ACTIVE, hands over views, media flags and recorder, restarts stats, and reports the turn change
 * result through turnChangeCompletedListener.
 */
package com.sendbird.calls.internal.directcall

import com.sendbird.calls.DirectCallImpl
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.internal.pc.PeerConnectionClientStatus
import com.sendbird.calls.internal.util.Logger

/**
 * peerConnectionId is read from activePeerConnectionClient each time it is asked for, so it
 * follows whichever client is active at that moment.
 */
internal val DirectCallImpl.activePeerConnectionClientEvent
    get() = object : PeerConnectionClientEventImpl(this) {
        override val peerConnectionId: String?
            get() = activePeerConnectionClient?.peerConnectionId
        override val tag: String
            get() = "ACTIVE_PCE"

        override fun onPeerConnectionConnected() {
            Logger.d("${this@activePeerConnectionClientEvent.tag()}[$tag] onPeerConnectionConnected()")

            // The flag is set before stateManager is notified of the connection.
            isIceConnectedOnce = true

            stateManager.onPeerConnectionConnected()
        }

        override fun onPeerConnectionReconnecting() {
            Logger.d("${this@activePeerConnectionClientEvent.tag()}[$tag] onPeerConnectionReconnecting()")

            stateManager.onPeerConnectionReconnecting()
        }

        override fun onPeerConnectionClosed() {
            Logger.d("${this@activePeerConnectionClientEvent.tag()}[$tag] onPeerConnectionClosed()")

            stateManager.onPeerConnectionClosed()
        }

        override fun onPeerConnectionError(description: String) {
            Logger.d("${this@activePeerConnectionClientEvent.tag()}[$tag] onPeerConnectionError(description: $description)")

            // Any error on the active client ends the call through unknownEnd; the description is
            // only logged.
            stateManager.unknownEnd()
        }

        override fun onLocalVideoSettingsChanged() {
            Logger.d("${this@activePeerConnectionClientEvent.tag()}[$tag] onLocalVideoSettingsChanged()")

            // The local video status is re-sent each time the settings change.
            sendLocalVideoStatus()
        }
    }

/**
 * peerConnectionId is found by PREPARING status, so once the client below is switched to ACTIVE
 * this property no longer returns its id.
 */
internal val DirectCallImpl.preparingPeerConnectionClientEvent
    get() = object : PeerConnectionClientEventImpl(this) {
        override val peerConnectionId: String?
            get() = findPeerConnectionClientByStatus(PeerConnectionClientStatus.PREPARING)?.peerConnectionId
        override val tag: String
            get() = "PREPARING_PCE"

        override fun onPeerConnectionConnected() {
            Logger.d("${this@preparingPeerConnectionClientEvent.tag()}[$tag] onPeerConnectionConnected()")

            val prevPeerConnectionClient = activePeerConnectionClient
            // The old client's handler is detached before it is closed in the UI-thread block, so
            // it stops sending events to the active handler.
            prevPeerConnectionClient?.peerConnectionClientEvent = null

            // This lookup must run before the status is set to ACTIVE below, because it finds the client by
            // its PREPARING status.
            findPeerConnectionClientByStatus(PeerConnectionClientStatus.PREPARING)?.let { pcc ->
                pcc.peerConnectionClientEvent = activePeerConnectionClientEvent
                // The prepared client takes over the previous client's views, then the previous
                // client is closed. A null view is passed on when there was no previous client.
                SendBirdCall.runOnUIThread {
                    pcc.setLocalVideoView(prevPeerConnectionClient?.localVideoView)
                    pcc.setRemoteVideoView(prevPeerConnectionClient?.remoteVideoView)
                    prevPeerConnectionClient?.localVideoView = null
                    prevPeerConnectionClient?.remoteVideoView = null
                    prevPeerConnectionClient?.close()
                }

                // The new client takes the call-level audio and video flags, so the media state
                // carries over the switch.
                pcc.setAudioEnabled(isLocalAudioEnabled)
                pcc.setVideoEnabled(isLocalVideoEnabled, false)
                pcc.status = PeerConnectionClientStatus.ACTIVE

                // Recorder listeners are moved only while a recording is active.
                activeRecorder?.let { recorder ->
                    pcc.setRecorderEventListeners(recorder)
                }
            }

            // Each new connection starts a fresh stats summary.
            statsManager.createNewSummary()

            directCall.isReconnected = false
            directCall.startStatsTimer()

            stateManager.onPeerConnectionConnected()

            // True is reported even when no PREPARING client was found in the lookup above.
            turnChangeCompletedListener?.invoke(true)
        }

        // Reconnecting and error events of a preparing client are only logged and do not change
        // the call state.
        override fun onPeerConnectionReconnecting() {
            Logger.d("${this@preparingPeerConnectionClientEvent.tag()}[$tag] onPeerConnectionReconnecting()")
        }

        override fun onPeerConnectionClosed() {
            Logger.d("${this@preparingPeerConnectionClientEvent.tag()}[$tag] onPeerConnectionClosed()")

            // A preparing client that closes reports the turn change as failed.
            turnChangeCompletedListener?.invoke(false)
        }

        override fun onPeerConnectionError(description: String) {
            Logger.d("${this@preparingPeerConnectionClientEvent.tag()}[$tag] onPeerConnectionError()")
        }

        override fun onLocalVideoSettingsChanged() {
            Logger.d("${this@preparingPeerConnectionClientEvent.tag()}[$tag] onLocalVideoSettingsChanged()")
        }
    }
