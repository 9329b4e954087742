/*
 * Drives the caller's side while the callee has not yet answered. On entry it starts a state timer
 * sized by the ringing timeout, starts the call's alive timer and audio manager, and reports the
 * status change. An accept push moves the call to the established state. A local end, an unknown
 * end or a timer expiry each send an end request with its own reason before moving to the closing
 * state. An end push moves to closing without sending anything. Leaving the state stops the timer
 * and the dialing sound.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.internal.command.directcall.AcceptPushCommand
import com.sendbird.calls.internal.command.directcall.BaseEndPushCommand
import com.sendbird.calls.internal.command.directcall.CancelRequest
import com.sendbird.calls.internal.command.directcall.NoAnswerRequest
import com.sendbird.calls.internal.command.directcall.UnknownEndRequest

internal class DirectCallDialingState : DirectCallState() {
    init {
        // The option is in seconds and the timer takes milliseconds, so a 30-second ringing
        // timeout gives a delay of 30000.
        stateTimerDelay = SendBirdCall.Options.ringingTimeoutSec * 1000L
    }

    override val stateName: String = DirectCallDialingState::class.java.simpleName

    override fun onCreate(context: DirectCallStateManager) {
        context.startStateTimer(stateTimerDelay)

        context.directCall.run {
            startAliveTimer()
            startAudioManager()
            sendChangedStatus()
        }
    }

    override fun onDestroy(context: DirectCallStateManager) {
        context.stopStateTimer()
        context.directCall.stopSound(SendBirdCall.SoundType.DIALING)
    }

    override fun onAcceptReceived(context: DirectCallStateManager, command: AcceptPushCommand) {
        super.onAcceptReceived(context, command)

        // The remote constraints, TURN credential and capabilities from the accept push are stored
        // on the call before the state change, and the call-setup start time is stamped for stats.
        with(context.directCall) {
            statsManager.setCallSetupStartedTime()
            setRemoteConstraints(command.constraints)
            setPeerConnectionClientConfiguration(command.turnCredential)
            remoteCapabilities = command.capabilities
        }

        context.changeState(DirectCallEstablishedState(true, null))
    }

    override fun end(context: DirectCallStateManager) {
        super.end(context)

        context.directCall.run {
            // If callId is null, no end request is sent, but the call still moves to closing.
            callId?.let {
                sendBaseEndRequest(CancelRequest(it))
            }
        }

        context.changeState(DirectCallClosingState())
    }

    override fun unknownEnd(context: DirectCallStateManager) {
        super.unknownEnd(context)

        context.directCall.run {
            callId?.let {
                sendBaseEndRequest(UnknownEndRequest(it))
            }
        }

        context.changeState(DirectCallClosingState())
    }

    /**
     * The state timer expiring means nobody answered within the ringing timeout, so the request
     * sent is a no-answer end.
     */
    override fun onStateTimeout(context: DirectCallStateManager) {
        super.onStateTimeout(context)

        context.directCall.run {
            callId?.let {
                sendBaseEndRequest(NoAnswerRequest(it))
            }
        }

        context.changeState(DirectCallClosingState())
    }

    override fun onEndReceived(context: DirectCallStateManager, command: BaseEndPushCommand) {
        super.onEndReceived(context, command)

        // The end came from the other side, so only the local state changes and no end request is
        // sent.
        context.changeState(DirectCallClosingState())
    }
}
