/*
 * Runs the offer side of call setup. On entry it starts the connection timer, dispatches
 * ESTABLISHED and creates the first offer. An answer push sets the start time and applies the
 * remote answer. ICE connection moves the call to connected. An end or timeout moves it to
 * closing, and a timeout first reports whether any answer had come back.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCall
import com.sendbird.calls.internal.command.AnswerPushCommand
import com.sendbird.calls.internal.command.BaseEndPushCommand
import com.sendbird.calls.internal.command.EndRequest
import com.sendbird.calls.internal.command.TimeoutRequest
import com.sendbird.calls.internal.command.UnknownEndRequest
import com.sendbird.calls.internal.util.uncompress
import org.webrtc.SessionDescription

internal class DirectCallOfferingState : DirectCallState() {

    override val stateName: String
        get() = DirectCallOfferingState::class.java.simpleName

    /**
     * Read by onConnectionTimeout to pick the reason reported to the peer.
     */
    private var isAnswerReceived = false

    override fun onCreate(context: DirectCallStateManager) {
        context.startConnectionTimer()
        context.directCall.run {
            dispatchEvent(DirectCall.DirectCallEventType.ESTABLISHED)
            createOffer(false)
        }
    }

    override fun onDestroy(context: DirectCallStateManager) {
    }

    override fun onAnswerReceived(context: DirectCallStateManager, command: AnswerPushCommand) {
        super.onAnswerReceived(context, command)

        // Set before the sdp check, so an answer push with a null sdp still counts as received for
        // the timeout reason.
        isAnswerReceived = true
        context.directCall.run {
            // The start time is stamped when the answer arrives, just as the answering state
            // stamps it when the offer arrives.
            updateStartedAt()
            command.sdp?.uncompress { setRemoteDescription(SessionDescription.Type.ANSWER, it) }
        }
    }

    override fun onIceConnected(context: DirectCallStateManager) {
        super.onIceConnected(context)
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
        call.callId?.let {
            // For example, with no answer push the reason is ANSWER_NOT_RECEIVED, and after an
            // answer without ICE connection it is WEBRTC_NOT_CONNECTED.
            call.sendBaseEndRequest(
                if (isAnswerReceived) TimeoutRequest(it, TimeoutRequest.Reason.WEBRTC_NOT_CONNECTED)
                else TimeoutRequest(it, TimeoutRequest.Reason.ANSWER_NOT_RECEIVED)
            )
        }
        context.changeState(DirectCallClosingState())
    }

    override fun onEndReceived(context: DirectCallStateManager, command: BaseEndPushCommand) {
        super.onEndReceived(context, command)
        // The peer ended the call, so no end request is sent back, and only the state changes.
        context.changeState(DirectCallClosingState())
    }
}
