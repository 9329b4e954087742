/*
 * Covers an accepted call until its connection is set up. onCreate applies call options to the
 * active peer connection client, configures it with the given, possibly null, turn credential and
 * starts the audio manager. A successful accept ack leads to the established state, and an
 * incoming offer leads there carrying the offer. A failed ack, a local or unknown end, a
 * connection timeout or an end push all lead to closing.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.command.directcall.AcceptResponse
import com.sendbird.calls.internal.command.directcall.BaseEndPushCommand
import com.sendbird.calls.internal.command.directcall.EndRequest
import com.sendbird.calls.internal.command.directcall.OfferPushCommand
import com.sendbird.calls.internal.command.directcall.TimeoutRequest
import com.sendbird.calls.internal.command.directcall.UnknownEndRequest
import com.sendbird.calls.internal.model.TurnCredential

internal class DirectCallAcceptingState(private val turnCredential: TurnCredential?) : DirectCallState() {

    override val stateName: String = DirectCallAcceptingState::class.java.simpleName

    override fun onCreate(context: DirectCallStateManager) {
        val directCall = context.directCall
        directCall.setCallOptions(directCall.activePeerConnectionClient)
        directCall.setPeerConnectionClientConfiguration(turnCredential)
        directCall.startAudioManager()
    }

    override fun onDestroy(context: DirectCallStateManager) {
    }

    override fun onAcceptAckReceived(context: DirectCallStateManager, response: AcceptResponse, e: SendBirdException?) {
        super.onAcceptAckReceived(context, response, e)
        // A failed accept is first recorded as a local end with ACCEPT_FAILED, so that result is
        // already set when closing starts.
        if (e != null) {
            context.directCall.setLocalEndedCall(DirectCallEndResult.ACCEPT_FAILED)
            context.changeState(DirectCallClosingState())
            return
        }
        context.changeState(DirectCallEstablishedState(false, null))
    }

    override fun onOfferReceived(context: DirectCallStateManager, command: OfferPushCommand) {
        super.onOfferReceived(context, command)
        context.changeState(DirectCallEstablishedState(false, command))
    }

    override fun end(context: DirectCallStateManager) {
        super.end(context)
        // The end request needs a call id; when callId is null nothing is sent, but the state
        // still moves to closing.
        context.directCall.callId?.apply {
            context.directCall.sendBaseEndRequest(EndRequest(this))
        }
        context.changeState(DirectCallClosingState())
    }

    override fun unknownEnd(context: DirectCallStateManager) {
        super.unknownEnd(context)
        context.directCall.callId?.apply {
            context.directCall.sendBaseEndRequest(UnknownEndRequest(this))
        }
        context.changeState(DirectCallClosingState())
    }

    override fun onConnectionTimeout(context: DirectCallStateManager) {
        super.onConnectionTimeout(context)
        val directCall = context.directCall
        // The timeout is reported as OFFER_NOT_RECEIVED because the call is still in this state,
        // where no offer has yet moved it to established.
        context.directCall.callId?.apply {
            directCall.sendBaseEndRequest(TimeoutRequest(this, TimeoutRequest.Reason.OFFER_NOT_RECEIVED))
        }
        context.changeState(DirectCallClosingState())
    }

    override fun onEndReceived(context: DirectCallStateManager, command: BaseEndPushCommand) {
        super.onEndReceived(context, command)
        context.changeState(DirectCallClosingState())
    }
}
