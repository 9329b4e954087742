/*
 * Tries to restore a dropped connection within a 30 second window. On entry the callee applies a
 * given offer, and the caller creates a new offer, passing true where the initial offering state
 * passes false. Later offer and answer pushes are applied whatever the role. ICE connection leads
 * to the connected state flagged true. A local end, an unknown end, an end push or the state timer
 * running out leads to closing.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCallUserRole
import com.sendbird.calls.internal.command.AnswerPushCommand
import com.sendbird.calls.internal.command.BaseEndPushCommand
import com.sendbird.calls.internal.command.ConnectionLostRequest
import com.sendbird.calls.internal.command.EndRequest
import com.sendbird.calls.internal.command.OfferPushCommand
import com.sendbird.calls.internal.command.UnknownEndRequest
import com.sendbird.calls.internal.util.uncompress
import org.webrtc.SessionDescription

internal class DirectCallIceRestartingState(private val sdp: String?) : DirectCallState() {

    override val stateName: String
        get() = DirectCallIceRestartingState::class.java.simpleName

    init {
        // 30_000 ms is 30 seconds, set in init so onCreate can hand it to startStateTimer.
        stateTimerDelay = 30_000L
    }

    override fun onCreate(context: DirectCallStateManager) {
        context.startStateTimer(stateTimerDelay)
        // A callee with a null sdp does nothing here and waits for onOfferReceived, and a caller
        // ignores any sdp passed in.
        if (sdp != null && context.directCall.myRole == DirectCallUserRole.CALLEE) {
            context.directCall.setRemoteDescription(SessionDescription.Type.OFFER, sdp)
        } else if (context.directCall.myRole == DirectCallUserRole.CALLER) {
            context.directCall.createOffer(true)
        }
    }

    override fun onDestroy(context: DirectCallStateManager) {
        // Pairs with startStateTimer in onCreate, so each way out of this state stops the timer it
        // started.
        context.stopStateTimer()
    }

    override fun onOfferReceived(context: DirectCallStateManager, command: OfferPushCommand) {
        super.onOfferReceived(context, command)
        command.sdp?.uncompress { sdp ->
            context.directCall.setRemoteDescription(SessionDescription.Type.OFFER, sdp)
        }
    }

    override fun onAnswerReceived(context: DirectCallStateManager, command: AnswerPushCommand) {
        super.onAnswerReceived(context, command)
        command.sdp?.uncompress { sdp ->
            context.directCall.setRemoteDescription(SessionDescription.Type.ANSWER, sdp)
        }
    }

    override fun end(context: DirectCallStateManager) {
        super.end(context)
        context.directCall.callId?.let { context.directCall.sendBaseEndRequest(EndRequest(it)) }
        context.changeState(DirectCallClosingState())
    }

    override fun unknownEnd(context: DirectCallStateManager) {
        super.unknownEnd(context)
        context.directCall.callId?.let { context.directCall.sendBaseEndRequest(UnknownEndRequest(it)) }
        context.changeState(DirectCallClosingState())
    }

    override fun onStateTimeout(context: DirectCallStateManager) {
        super.onStateTimeout(context)
        // Reached when 30 seconds pass without a reconnect; the peer is told the connection was
        // lost, when the call has an id, before closing.
        context.directCall.callId?.let { context.directCall.sendBaseEndRequest(ConnectionLostRequest(it)) }
        context.changeState(DirectCallClosingState())
    }

    override fun onEndReceived(context: DirectCallStateManager, command: BaseEndPushCommand) {
        super.onEndReceived(context, command)
        context.changeState(DirectCallClosingState())
    }

    override fun onIceConnected(context: DirectCallStateManager) {
        super.onIceConnected(context)
        // true marks that the connection was reached through a restart, unlike the false passed by
        // the offering and answering states.
        context.changeState(DirectCallConnectedState(true))
    }
}
