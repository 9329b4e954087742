/*
 * Runs a direct call while its media connection is being re-established, with a 30-second limit on
 * how long that may take. onCreate starts the state timer, plays the reconnecting sound,
 * dispatches RECONNECTING, tells the stats manager and applies any offer handed in, while
 * onDestroy stops the timer and that sound. A restored peer connection moves the call to the
 * connected state. A local end, unknown end, remote end or timeout moves it to the closing state,
 * each local path first sending its own end request when a call id exists. Offers and answers that
 * arrive meanwhile are applied as remote descriptions.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCallImpl
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.internal.command.directcall.AnswerPushCommand
import com.sendbird.calls.internal.command.directcall.BaseEndPushCommand
import com.sendbird.calls.internal.command.directcall.ConnectionLostRequest
import com.sendbird.calls.internal.command.directcall.EndRequest
import com.sendbird.calls.internal.command.directcall.OfferPushCommand
import com.sendbird.calls.internal.command.directcall.UnknownEndRequest
import com.sendbird.calls.internal.util.uncompress
import org.webrtc.SessionDescription

internal class DirectCallReconnectingState(
    val offer: OfferPushCommand?
) : DirectCallState() {

    init {
        // 30000 ms is 30 seconds, replacing the base default of 60000; onCreate hands this value
        // to startStateTimer, and expiry leads to onStateTimeout.
        stateTimerDelay = 30000L
    }

    override val stateName: String
        get() = DirectCallReconnectingState::class.java.simpleName

    override fun onCreate(context: DirectCallStateManager) {
        context.startStateTimer(stateTimerDelay)
        context.directCall.playSound(SendBirdCall.SoundType.RECONNECTING)
        context.directCall.dispatchEvent(DirectCallImpl.DirectCallEventType.RECONNECTING)
        context.directCall.statsManager.onStartReconnecting()

        // When offer or its sdp is null nothing is applied; otherwise the uncompressed sdp reaches
        // the callback and is set as the remote OFFER for that offer's peerConnectionId.
        offer?.sdp?.uncompress {
            context.directCall.setRemoteDescription(SessionDescription.Type.OFFER, it, offer.peerConnectionId)
        }
    }

    /**
     * Undoes what onCreate started: the state timer and the reconnecting sound.
     */
    override fun onDestroy(context: DirectCallStateManager) {
        context.stopStateTimer()
        context.directCall.stopSound(SendBirdCall.SoundType.RECONNECTING)
    }

    override fun onPeerConnectionConnected(context: DirectCallStateManager) {
        super.onPeerConnectionConnected(context)
        // super only logs; the transition to DirectCallConnectedState is what ends reconnecting.
        context.changeState(DirectCallConnectedState(true))
    }

    override fun end(context: DirectCallStateManager) {
        super.end(context)

        // The EndRequest is sent only when callId is non-null, but the move to closing below
        // happens either way.
        context.directCall.apply {
            callId?.let {
                sendBaseEndRequest(EndRequest(it))
            }
        }

        context.changeState(DirectCallClosingState())
    }

    override fun unknownEnd(context: DirectCallStateManager) {
        super.unknownEnd(context)
        context.directCall.apply {
            callId?.let {
                sendBaseEndRequest(UnknownEndRequest(it))
            }
        }
        context.changeState(DirectCallClosingState())
    }

    /**
     * super records the pushed end result and call log through setEndedCall before the state
     * closes.
     */
    override fun onEndReceived(context: DirectCallStateManager, command: BaseEndPushCommand) {
        super.onEndReceived(context, command)
        context.changeState(DirectCallClosingState())
    }

    /**
     * No reconnection within stateTimerDelay, so the server is told the connection was lost, using
     * ConnectionLostRequest rather than the plain EndRequest sent by end.
     */
    override fun onStateTimeout(context: DirectCallStateManager) {
        super.onStateTimeout(context)
        context.directCall.apply {
            callId?.let {
                sendBaseEndRequest(ConnectionLostRequest(it))
            }
        }

        context.changeState(DirectCallClosingState())
    }

    override fun onOfferReceived(context: DirectCallStateManager, command: OfferPushCommand) {
        super.onOfferReceived(context, command)

        // Handled like the constructor's offer: a null sdp is ignored, otherwise it becomes the
        // remote OFFER for the command's peerConnectionId.
        command.sdp?.uncompress {
            context.directCall.setRemoteDescription(SessionDescription.Type.OFFER, it, command.peerConnectionId)
        }
    }

    /**
     * The answer to this side's ICE-restart offer.
     */
    override fun onAnswerReceived(context: DirectCallStateManager, command: AnswerPushCommand) {
        super.onAnswerReceived(context, command)

        // Same unpacking as an offer, but applied with type ANSWER.
        command.sdp?.uncompress {
            context.directCall.setRemoteDescription(SessionDescription.Type.ANSWER, it, command.peerConnectionId)
        }
    }
}
