package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCallImpl
import com.sendbird.calls.internal.command.directcall.AnswerPushCommand
import com.sendbird.calls.internal.command.directcall.BaseEndPushCommand
import com.sendbird.calls.internal.command.directcall.EndRequest
import com.sendbird.calls.internal.command.directcall.OfferPushCommand
import com.sendbird.calls.internal.command.directcall.TimeoutRequest
import com.sendbird.calls.internal.command.directcall.UnknownEndRequest
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.internal.util.uncompress
import org.webrtc.SessionDescription

/**
 * Entered once the callee has accepted. The caller sends the offer and waits for the answer push;
 * the callee applies the offer, one already in hand on entry or one still to arrive as a push, and
 * its peer connection answers it. Both sides then wait for the peer connection to connect.
 */
internal class DirectCallEstablishedState(
    private val isCaller: Boolean,
    private val offer: OfferPushCommand?
) : DirectCallState() {

    override val stateName: String
        get() = DirectCallEstablishedState::class.java.simpleName

    /**
     * Chooses the timeout reason. Once the answer (caller) or the offer (callee) has arrived, a
     * timeout means WebRTC did not connect.
     */
    private var isSdpReceived = false

    override fun onCreate(context: DirectCallStateManager) {
        Logger.d("[$stateName] onCreate() => isCaller: $isCaller, (offer == null) ? ${offer == null}")
        // This timer's expiry reaches onConnectionTimeout; the connected state stops it.
        context.startConnectionTimer()
        context.directCall.run {
            dispatchEvent(DirectCallImpl.DirectCallEventType.ESTABLISHED)
            if (isCaller) {
                createOffer(false)
            } else {
                // With no offer yet, onOfferReceived applies it when the push arrives.
                offer?.let { handleReceivedOffer(this, it) }
            }
        }
    }

    override fun onDestroy(context: DirectCallStateManager) {
    }

    override fun onAnswerReceived(context: DirectCallStateManager, command: AnswerPushCommand) {
        super.onAnswerReceived(context, command)
        if (!isCaller) return

        // Set before the SDP is applied, so a later timeout reports WEBRTC_NOT_CONNECTED even if
        // the answer carried no sdp.
        isSdpReceived = true
        context.directCall.run {
            updateStartedAt()
            // A null sdp leaves the remote description unset until a later answer.
            command.sdp?.uncompress { setRemoteDescription(SessionDescription.Type.ANSWER, it, command.peerConnectionId) }
        }
    }

    override fun onOfferReceived(context: DirectCallStateManager, command: OfferPushCommand) {
        super.onOfferReceived(context, command)
        if (isCaller) return
        handleReceivedOffer(context.directCall, command)
    }

    override fun onPeerConnectionConnected(context: DirectCallStateManager) {
        super.onPeerConnectionConnected(context)
        // false marks a first connection. The reconnecting state passes true.
        context.changeState(DirectCallConnectedState(false))
    }

    override fun end(context: DirectCallStateManager) {
        super.end(context)
        val call = context.directCall
        call.callId?.let { call.sendBaseEndRequest(EndRequest(it)) }
        context.changeState(DirectCallClosingState())
    }

    override fun unknownEnd(context: DirectCallStateManager) {
        super.unknownEnd(context)
        val call = context.directCall
        call.callId?.let { call.sendBaseEndRequest(UnknownEndRequest(it)) }
        context.changeState(DirectCallClosingState())
    }

    override fun onConnectionTimeout(context: DirectCallStateManager) {
        super.onConnectionTimeout(context)
        val call = context.directCall
        // Without a callId no request is sent, but the state still moves to closing.
        call.callId?.let {
            val reason = when {
                isSdpReceived -> TimeoutRequest.Reason.WEBRTC_NOT_CONNECTED
                isCaller -> TimeoutRequest.Reason.ANSWER_NOT_RECEIVED
                else -> TimeoutRequest.Reason.OFFER_NOT_RECEIVED
            }
            call.sendBaseEndRequest(TimeoutRequest(it, reason))
        }
        context.changeState(DirectCallClosingState())
    }

    override fun onEndReceived(context: DirectCallStateManager, command: BaseEndPushCommand) {
        super.onEndReceived(context, command)
        context.changeState(DirectCallClosingState())
    }

    private fun handleReceivedOffer(call: DirectCallImpl, command: OfferPushCommand) {
        // Set first, so any later timeout reports WEBRTC_NOT_CONNECTED.
        isSdpReceived = true
        call.updateStartedAt()
        // The peer connection client answers once the remote offer is set.
        command.sdp?.uncompress { call.setRemoteDescription(SessionDescription.Type.OFFER, it, command.peerConnectionId) }
    }
}
