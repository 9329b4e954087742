/*
 * Base for every direct call state, giving each event of DirectCallStateAction a default body that
 * logs the state name and call id. Concrete states override the events they care about and call
 * super first, so the log line and any shared effect always happen before their own transition.
 * Three defaults do more than log: onOtherDeviceAccepted records a local end, onEndAckReceived
 * records the server's end result when there is no error, and onEndReceived always records the
 * pushed end result. stateTimerDelay is the timer length that subclasses hand to startStateTimer
 * in onCreate. The subclasses shown stop that timer again in onDestroy.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.command.directcall.AcceptPushCommand
import com.sendbird.calls.internal.command.directcall.AcceptResponse
import com.sendbird.calls.internal.command.directcall.AnswerPushCommand
import com.sendbird.calls.internal.command.directcall.BaseEndPushCommand
import com.sendbird.calls.internal.command.directcall.BaseEndResponse
import com.sendbird.calls.internal.command.directcall.DialResponse
import com.sendbird.calls.internal.command.directcall.OfferPushCommand
import com.sendbird.calls.internal.util.Logger

internal abstract class DirectCallState : DirectCallStateAction {
    /**
     * 60000 ms unless a subclass changes it; subclass init blocks run after this initializer, so
     * their values win.
     */
    internal var stateTimerDelay: Long = 60000L
    /**
     * Used as the bracketed prefix on every log line here; the subclasses shown return their
     * simple class name.
     */
    abstract val stateName: String
    abstract fun onCreate(context: DirectCallStateManager)
    abstract fun onDestroy(context: DirectCallStateManager)

    override fun onDialAckReceived(context: DirectCallStateManager, response: DialResponse, e: SendBirdException?) {
        Logger.v("[$stateName] onDialAckReceived(callId: ${context.directCall.callId})")
    }

    override fun accept(context: DirectCallStateManager) {
        Logger.v("[$stateName] accept(callId: ${context.directCall.callId})")
    }

    override fun onAcceptAckReceived(context: DirectCallStateManager, response: AcceptResponse, e: SendBirdException?) {
        Logger.v("[$stateName] onAcceptAckReceived(callId: ${context.directCall.callId}, e: $e)")
    }

    override fun onAcceptReceived(context: DirectCallStateManager, command: AcceptPushCommand) {
        Logger.v("[$stateName] onAcceptReceived(callId: ${context.directCall.callId})")
    }

    override fun onOtherDeviceAccepted(context: DirectCallStateManager) {
        Logger.v("[$stateName] onOtherDeviceAccepted(callId: ${context.directCall.callId})")
        // Records OTHER_DEVICE_ACCEPTED as the local end result; the state change itself is left
        // to the overriding state.
        context.directCall.setLocalEndedCall(DirectCallEndResult.OTHER_DEVICE_ACCEPTED)
    }

    override fun end(context: DirectCallStateManager) {
        Logger.v("[$stateName] end(callId: ${context.directCall.callId})")
    }

    override fun unknownEnd(context: DirectCallStateManager) {
        Logger.v("[$stateName] unknownEnd(callId: ${context.directCall.callId})")
    }

    override fun onEndAckReceived(context: DirectCallStateManager, response: BaseEndResponse, e: SendBirdException?) {
        // Logs the concrete response class so the kind of end acknowledged shows in the log.
        Logger.v("[$stateName] onEndAckReceived(callId: ${context.directCall.callId}, type: ${response::class.java.simpleName}, e: $e)")

        // A failed acknowledgement records nothing, so the end result stays as it was.
        if (e == null) {
            context.directCall.setEndedCall(response.endResult, response.endedCallLog)
        }
    }

    override fun onEndReceived(context: DirectCallStateManager, command: BaseEndPushCommand) {
        Logger.v("[$stateName] onEndReceived(callId: ${context.directCall.callId}, type: ${command::class.java.simpleName})")
        // Unlike the acknowledgement path there is no error to check, so the push command's result
        // and call log are always applied.
        context.directCall.setEndedCall(command.endResult, command.endedCallLog)
    }

    override fun onOfferReceived(context: DirectCallStateManager, command: OfferPushCommand) {
        Logger.v("[$stateName] onOfferReceived(callId: ${context.directCall.callId})")
    }

    override fun onAnswerReceived(context: DirectCallStateManager, command: AnswerPushCommand) {
        Logger.v("[$stateName] onAnswerReceived(callId: ${context.directCall.callId})")
    }

    override fun onStateTimeout(context: DirectCallStateManager) {
        Logger.v("[$stateName] onStateTimeout(callId: ${context.directCall.callId})")
    }

    override fun onConnectionTimeout(context: DirectCallStateManager) {
        Logger.v("[$stateName] onConnectionTimeout(callId: ${context.directCall.callId})")
    }

    override fun onPeerConnectionConnected(context: DirectCallStateManager) {
        // Peer connection events log at debug level, while the other events log at verbose level.
        Logger.d("[$stateName] onPeerConnectionConnected(callId: ${context.directCall.callId})")
    }

    override fun onPeerConnectionReconnecting(context: DirectCallStateManager) {
        Logger.d("[$stateName] onPeerConnectionReconnecting(callId: ${context.directCall.callId})")
    }

    override fun onPeerConnectionClosed(context: DirectCallStateManager) {
        Logger.d("[$stateName] onPeerConnectionClosed(callId: ${context.directCall.callId})")
    }
}
