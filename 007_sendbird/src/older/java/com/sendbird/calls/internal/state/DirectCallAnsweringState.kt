/*
 * Runs one party's side of call setup after the call is established. It applies a remote offer and
 * creates an answer, using the constructor sdp at once or an offer that arrives later by push. The
 * state moves to connected when ICE connects. It moves to closing on a local end, an unknown end,
 * a connection timeout or an end push. On a timeout the reason sent depends on whether any offer
 * was handled first.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCall
import com.sendbird.calls.internal.command.BaseEndPushCommand
import com.sendbird.calls.internal.command.EndRequest
import com.sendbird.calls.internal.command.OfferPushCommand
import com.sendbird.calls.internal.command.TimeoutRequest
import com.sendbird.calls.internal.command.UnknownEndRequest
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.internal.util.uncompress
import org.webrtc.SessionDescription

internal class DirectCallAnsweringState(private val sdp: String?) : DirectCallState() {

    override val stateName: String
        get() = DirectCallAnsweringState::class.java.simpleName

    /**
     * Starts true when the state is built with an offer already in hand, and handleReceivedOffer
     * sets it otherwise; onConnectionTimeout reads it to choose the timeout reason.
     */
    private var isOfferReceived = (sdp != null)

    override fun onCreate(context: DirectCallStateManager) {
        Logger.d("[$stateName] onCreate() => (sdp == null) ? ${sdp == null}")
        val call = context.directCall
        call.dispatchEvent(DirectCall.DirectCallEventType.ESTABLISHED)
        // With a null sdp nothing is applied here, and the state waits for onOfferReceived to
        // deliver the offer.
        sdp?.let { handleReceivedOffer(call, it) }
    }

    override fun onDestroy(context: DirectCallStateManager) {
    }

    override fun onOfferReceived(context: DirectCallStateManager, command: OfferPushCommand) {
        super.onOfferReceived(context, command)
        // The pushed offer is expanded first; a null sdp or a null expansion result leaves the
        // call untouched.
        command.sdp?.uncompress { it?.let { offer -> handleReceivedOffer(context.directCall, offer) } }
    }

    override fun onIceConnected(context: DirectCallStateManager) {
        super.onIceConnected(context)
        context.changeState(DirectCallConnectedState(false))
    }

    override fun end(context: DirectCallStateManager) {
        super.end(context)
        val call = context.directCall
        // The end request goes out only when the call has an id, but the state changes to closing
        // in every case.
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
        // For example, a state built with null sdp that never got an offer push sends
        // OFFER_NOT_RECEIVED, while one that applied an offer but never reached ICE connection
        // sends WEBRTC_NOT_CONNECTED.
        call.callId?.let {
            call.sendBaseEndRequest(
                if (isOfferReceived) TimeoutRequest(it, TimeoutRequest.Reason.WEBRTC_NOT_CONNECTED)
                else TimeoutRequest(it, TimeoutRequest.Reason.OFFER_NOT_RECEIVED)
            )
        }
        context.changeState(DirectCallClosingState())
    }

    override fun onEndReceived(context: DirectCallStateManager, command: BaseEndPushCommand) {
        super.onEndReceived(context, command)
        context.changeState(DirectCallClosingState())
    }

    /**
     * The remote offer is set before createAnswer because WebRTC needs the remote offer in place
     * to build an answer.
     */
    private fun handleReceivedOffer(call: DirectCall, sdp: String) {
        isOfferReceived = true
        call.updateStartedAt()
        call.setRemoteDescription(SessionDescription.Type.OFFER, sdp)
        call.createAnswer()
    }
}
