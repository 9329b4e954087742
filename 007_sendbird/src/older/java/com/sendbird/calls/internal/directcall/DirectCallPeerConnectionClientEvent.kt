/*
 * Two extension properties on DirectCallImpl each build a new anonymous
 * PeerConnectionClientEventImpl on every read, one for the active peer connection client and one
 * for a client in PREPARING status. The active handler passes connection lifecycle callbacks on to
 * stateManager and ends the call on error. The preparing handler only acts on connect: it promotes
 * the PREPARING client to ACTIVE, moves the video views to it, closes the previous active client,
 * restarts stats and reports the result through turnChangeCompletedListener. Both handlers read
 * activePeerConnectionClient and the client list at callback time, so their ids and targets follow
 * whichever clients exist at that moment.
 */
package com.sendbird.calls.internal.directcall

import com.sendbird.calls.DirectCallImpl
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.internal.pc.PeerConnectionClientStatus
import com.sendbird.calls.internal.util.Logger

/**
 * The getter creates a new handler object on each access, so two reads never return the same
 * instance.
 */
internal val DirectCallImpl.activePeerConnectionClientEvent: PeerConnectionClientEventImpl
    get() = object : PeerConnectionClientEventImpl(this) {
        override fun getPeerConnectionId(): String? {
            // Looked up on each call, so the id follows whichever client is active now; it is null
            // when there is none.
            return activePeerConnectionClient?.peerConnectionId
        }

        override fun getTag(): String {
            return "ACTIVE_PCE"
        }

        override fun onPeerConnectionConnected() {
            Logger.d("${tag()}[${getTag()}] onPeerConnectionConnected()")

            // The flag is set before the state manager is told, so it is already true while that
            // transition runs.
            iceConnectedOnce = true
            stateManager.onPeerConnectionConnected()
        }

        override fun onPeerConnectionReconnecting() {
            Logger.d("${tag()}[${getTag()}] onPeerConnectionReconnecting()")

            stateManager.onPeerConnectionReconnecting()
        }

        override fun onPeerConnectionClosed() {
            Logger.d("${tag()}[${getTag()}] onPeerConnectionClosed()")

            stateManager.onPeerConnectionClosed()
        }

        override fun onPeerConnectionError(description: String) {
            Logger.d("${tag()}[${getTag()}] onPeerConnectionError(description: $description)")

            // Any error on the active connection ends the call through unknownEnd; no recovery is
            // attempted here.
            stateManager.unknownEnd()
        }

        override fun onLocalVideoSettingsChanged() {
            Logger.d("${tag()}[${getTag()}] onLocalVideoSettingsChanged()")

            sendLocalVideoStatus()
        }
    }

internal val DirectCallImpl.preparingPeerConnectionClientEvent: PeerConnectionClientEventImpl
    get() = object : PeerConnectionClientEventImpl(this) {
        override fun getPeerConnectionId(): String? {
            // This is the id of the client currently in PREPARING status, or null if there is
            // none.
            return findPeerConnectionClientByStatus(PeerConnectionClientStatus.PREPARING)?.peerConnectionId
        }

        override fun getTag(): String {
            return "PREPARING_PCE"
        }

        override fun onPeerConnectionConnected() {
            Logger.d("${tag()}[${getTag()}] onPeerConnectionConnected()")

            val prevActivePeerConnectionClient = activePeerConnectionClient
            // The old client's handler is detached before the swap, so it stops receiving this
            // handler's callbacks, including any caused by the close below.
            prevActivePeerConnectionClient?.peerConnectionClientEvent = null

            val preparingPeerConnectionClient = findPeerConnectionClientByStatus(PeerConnectionClientStatus.PREPARING)
            // If no PREPARING client is found, the swap is skipped, but stats, state and the
            // listener below are still updated.
            if (preparingPeerConnectionClient != null) {
                // The outer DirectCallImpl receiver supplies the active handler, so the promoted
                // client's later callbacks take the active path.
                preparingPeerConnectionClient.peerConnectionClientEvent = this@preparingPeerConnectionClientEvent.activePeerConnectionClientEvent

                // Move the video views from the previous active client to the new one, then close the previous one.
                SendBirdCall.runOnUIThread {
                    // This block is posted to the UI thread and may run after the status below is
                    // already ACTIVE; with no previous client, null views are passed.
                    preparingPeerConnectionClient.setLocalVideoView(prevActivePeerConnectionClient?.localVideoView)
                    preparingPeerConnectionClient.setRemoteVideoView(prevActivePeerConnectionClient?.remoteVideoView)

                    prevActivePeerConnectionClient?.localVideoView = null
                    prevActivePeerConnectionClient?.remoteVideoView = null
                    prevActivePeerConnectionClient?.close()
                }

                // The new client takes on the call's current local audio and video enabled states.
                preparingPeerConnectionClient.setAudioEnabled(isLocalAudioEnabled)
                preparingPeerConnectionClient.setVideoEnabled(isLocalVideoEnabled, false)
                preparingPeerConnectionClient.status = PeerConnectionClientStatus.ACTIVE

                // A local copy is taken so the null check and the use see the same recorder.
                val recorder = activeRecorder
                if (recorder != null) {
                    preparingPeerConnectionClient.setRecorderEventListeners(recorder)
                }
            }

            statsManager.createNewSummary()
            directCall.reconnected = false
            directCall.startStatsTimer()

            stateManager.onPeerConnectionConnected()
            // true signals that the switch finished; onPeerConnectionClosed passes false instead.
            turnChangeCompletedListener?.invoke(true)
        }

        // While preparing, reconnecting, errors and video setting changes are only logged and do
        // not affect call state.
        override fun onPeerConnectionReconnecting() {
            Logger.d("${tag()}[${getTag()}] onPeerConnectionReconnecting()")
        }

        override fun onPeerConnectionClosed() {
            Logger.d("${tag()}[${getTag()}] onPeerConnectionClosed()")
            turnChangeCompletedListener?.invoke(false)
        }

        override fun onPeerConnectionError(description: String) {
            Logger.d("${tag()}[${getTag()}] onPeerConnectionError()")
        }

        override fun onLocalVideoSettingsChanged() {
            Logger.d("${tag()}[${getTag()}] onLocalVideoSettingsChanged()")
        }
    }
