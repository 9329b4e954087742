/*
 * Lists the events a direct call state can react to: user actions, server acks and pushes, timer
 * expiries and peer connection changes. The states shown override a subset, call super first, then
 * send any request and move on through context.changeState.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.command.directcall.AcceptPushCommand
import com.sendbird.calls.internal.command.directcall.AcceptResponse
import com.sendbird.calls.internal.command.directcall.AnswerPushCommand
import com.sendbird.calls.internal.command.directcall.BaseEndPushCommand
import com.sendbird.calls.internal.command.directcall.BaseEndResponse
import com.sendbird.calls.internal.command.directcall.DialResponse
import com.sendbird.calls.internal.command.directcall.OfferPushCommand

/**
 * Every user action and server event a call state handles. Each method gets the manager, so states
 * hold no reference to it.
 */
internal interface DirectCallStateAction {
    /**
     * Ack callbacks get a response, or a non-null e on failure.
     */
    fun onDialAckReceived(context: DirectCallStateManager, response: DialResponse, e: SendBirdException?)
    fun accept(context: DirectCallStateManager)
    fun onAcceptAckReceived(context: DirectCallStateManager, response: AcceptResponse, e: SendBirdException?)
    fun onAcceptReceived(context: DirectCallStateManager, command: AcceptPushCommand)
    fun onOtherDeviceAccepted(context: DirectCallStateManager)
    /**
     * Ringing sends this as a DeclineRequest, established as an EndRequest, each only when callId
     * is set.
     */
    fun end(context: DirectCallStateManager)
    fun unknownEnd(context: DirectCallStateManager)
    fun onEndAckReceived(context: DirectCallStateManager, response: BaseEndResponse, e: SendBirdException?)
    fun onEndReceived(context: DirectCallStateManager, command: BaseEndPushCommand)
    fun onOfferReceived(context: DirectCallStateManager, command: OfferPushCommand)
    fun onAnswerReceived(context: DirectCallStateManager, command: AnswerPushCommand)
    /**
     * Fired by the timer from startStateTimer; ringing starts it with ringingTimeoutSec converted
     * to milliseconds and reports NoAnswerRequest.
     */
    fun onStateTimeout(context: DirectCallStateManager)
    /**
     * Fired by the timer from startConnectionTimer; established picks the TimeoutRequest reason
     * from whether SDP arrived.
     */
    fun onConnectionTimeout(context: DirectCallStateManager)
    fun onPeerConnectionConnected(context: DirectCallStateManager)
    fun onPeerConnectionReconnecting(context: DirectCallStateManager)
    fun onPeerConnectionClosed(context: DirectCallStateManager)
}
