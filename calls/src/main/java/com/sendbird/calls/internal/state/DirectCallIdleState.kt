/*
 * Starts an outgoing call. On entry it creates the peer connection client and sends a dial request
 * to the callee. The dial ack decides the next state: an error goes to ended, while success stores
 * the call id, video flag and users and moves to dialing. The dial handler receives the result
 * after the state change. Ending before the ack aborts the call and hands the handler to the
 * aborted state.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.SendBirdException
import com.sendbird.calls.handler.DialHandler
import com.sendbird.calls.internal.command.directcall.DialResponse
import com.sendbird.calls.internal.command.directcall.UnknownEndRequest

internal class DirectCallIdleState(
    private val calleeId: String,
    private val dialHandler: DialHandler?
) : DirectCallState() {

    override val stateName: String = DirectCallIdleState::class.java.simpleName

    override fun onCreate(context: DirectCallStateManager) {
        context.directCall.run {
            createOrGetPeerConnectionClient(null)
            sendDialRequest(calleeId)
        }
    }

    override fun onDestroy(context: DirectCallStateManager) {

    }

    override fun onDialAckReceived(context: DirectCallStateManager, response: DialResponse, exception: SendBirdException?) {
        super.onDialAckReceived(context, response, exception)

        context.directCall.run {
            // On an error the response fields are not read, so a failed ack never sets callId or
            // the users.
            exception?.let {
                onDialFailed()
                context.changeState(DirectCallEndedState())
            } ?: run {
                isVideoCall = response.isVideoCall

                callId = response.callId
                setCallUser(response.caller, response.callee)

                context.changeState(DirectCallDialingState())
            }

            // On success the handler gets this call and a null exception; on failure it gets null
            // plus the exception.
            dialHandler?.onResult(if (exception == null) this else null, exception)
        }
    }

    override fun end(context: DirectCallStateManager) {
        super.end(context)

        context.directCall.abort()
        // Unlike the ack path, the handler is not called here; it is passed to the aborted state.
        context.changeState(DirectCallAbortedState(dialHandler))
    }

    override fun unknownEnd(context: DirectCallStateManager) {
        super.unknownEnd(context)

        context.directCall.run {
            // This class sets callId only on a successful ack, so an unknown end before then sends
            // no request but still closes.
            callId?.let {
                sendBaseEndRequest(UnknownEndRequest(it))
            }
        }

        context.changeState(DirectCallClosingState())
    }
}
