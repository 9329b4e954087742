/*
 * Keeps a call ringing until the local user accepts or declines it, the ringing timeout passes, or
 * the call ends elsewhere. onCreate starts a timer of ringingTimeoutSec seconds and the alive
 * timer, creates or fetches the peer connection client, plays the ringing sound and dispatches
 * RINGING; onDestroy stops the state timer and the sound. accept sends the accept request and
 * moves on to the accepting state, carrying the TURN credential given to this state. Every other
 * exit leads to the closing state, with a DeclineRequest, NoAnswerRequest or UnknownEndRequest
 * sent first on the local paths when a call id exists.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCallImpl
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.command.directcall.BaseEndPushCommand
import com.sendbird.calls.internal.command.directcall.BaseEndResponse
import com.sendbird.calls.internal.command.directcall.DeclineRequest
import com.sendbird.calls.internal.command.directcall.NoAnswerRequest
import com.sendbird.calls.internal.command.directcall.UnknownEndRequest
import com.sendbird.calls.internal.model.TurnCredential

internal class DirectCallRingingState(
    private val turnCredential: TurnCredential?
) : DirectCallState() {

    init {
        // Seconds to milliseconds; ringingTimeoutSec of 60 gives 60000. Multiplying by the Long
        // literal makes the result a Long.
        stateTimerDelay = SendBirdCall.Options.ringingTimeoutSec * 1000L
    }

    override val stateName: String
        get() = DirectCallRingingState::class.java.simpleName

    override fun onCreate(context: DirectCallStateManager) {
        context.startStateTimer(stateTimerDelay)
        context.directCall.apply {
            // onDestroy does not stop this timer, so it stays running after the call leaves this
            // state.
            startAliveTimer()
            createOrGetPeerConnectionClient(null)
            playSound(SendBirdCall.SoundType.RINGING)
            dispatchEvent(DirectCallImpl.DirectCallEventType.RINGING)
        }
    }

    override fun onDestroy(context: DirectCallStateManager) {
        context.stopStateTimer()
        context.directCall.stopSound(SendBirdCall.SoundType.RINGING)
    }

    override fun accept(context: DirectCallStateManager) {
        super.accept(context)
        // The accept request goes out before the state changes; turnCredential is passed on
        // unchanged, so it may still be null.
        context.directCall.sendAcceptRequest()
        context.changeState(DirectCallAcceptingState(turnCredential))
    }

    override fun end(context: DirectCallStateManager) {
        super.end(context)

        // Ending while ringing counts as declining, sent only when callId is non-null.
        context.directCall.apply {
            callId?.let {
                sendBaseEndRequest(DeclineRequest(it))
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

    override fun onStateTimeout(context: DirectCallStateManager) {
        super.onStateTimeout(context)

        // The timer expired without accept or end, so NoAnswerRequest is sent.
        context.directCall.apply {
            callId?.let {
                sendBaseEndRequest(NoAnswerRequest(it))
            }
        }

        context.changeState(DirectCallClosingState())
    }

    override fun onEndReceived(context: DirectCallStateManager, command: BaseEndPushCommand) {
        super.onEndReceived(context, command)
        context.changeState(DirectCallClosingState())
    }

    /**
     * super records the end result only when e is null; the state closes even when the
     * acknowledgement reports an error.
     */
    override fun onEndAckReceived(context: DirectCallStateManager, response: BaseEndResponse, e: SendBirdException?) {
        super.onEndAckReceived(context, response, e)
        context.changeState(DirectCallClosingState())
    }

    /**
     * super marks the call ended locally with OTHER_DEVICE_ACCEPTED before closing.
     */
    override fun onOtherDeviceAccepted(context: DirectCallStateManager) {
        super.onOtherDeviceAccepted(context)
        context.changeState(DirectCallClosingState())
    }
}
