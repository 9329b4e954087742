/*
 * Handles a dial that was given up before its dial ack came back. In onCreate the dial handler, if
 * one was given, gets a DIAL_CANCELED error. A later ack without an error fills in the call's
 * video flag, users and id and sends a cancel request for that id.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.SendBirdError
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.handler.DialHandler
import com.sendbird.calls.internal.command.directcall.CancelRequest
import com.sendbird.calls.internal.command.directcall.DialResponse

internal class DirectCallAbortedState(private val dialHandler: DialHandler?) : DirectCallState() {

    override val stateName: String = DirectCallAbortedState::class.java.simpleName

    override fun onCreate(context: DirectCallStateManager) {
        dialHandler?.onResult(null, SendBirdException.getSendBirdException(SendBirdError.DIAL_CANCELED))
    }

    override fun onDestroy(context: DirectCallStateManager) {
    }

    override fun onDialAckReceived(context: DirectCallStateManager, response: DialResponse, e: SendBirdException?) {
        super.onDialAckReceived(context, response, e)
        if (e == null) {
            val directCall = context.directCall
            directCall.isVideoCall = response.isVideoCall
            directCall.setCallUser(response.caller, response.callee)
            directCall.callId = response.callId
            directCall.sendBaseEndRequest(CancelRequest(response.callId))
        }

        // Runs for both successful and failed acks, so this state always moves to ended once the
        // dial ack arrives.
        context.changeState(DirectCallEndedState())
    }
}
