/*
 * Represents a call whose connection is up, either for the first time or after a reconnection, as
 * isReconnected chooses. onCreate stops the connection timer, records setup time or reconnection
 * stats, dispatches CONNECTED or RECONNECTED, starts the stats timer and copies the flag onto the
 * call. A new offer or a reconnecting peer connection leads to the reconnecting state. Local or
 * unknown ends and an end push lead to closing.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCallImpl
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.internal.command.directcall.BaseEndPushCommand
import com.sendbird.calls.internal.command.directcall.EndRequest
import com.sendbird.calls.internal.command.directcall.OfferPushCommand
import com.sendbird.calls.internal.command.directcall.UnknownEndRequest

// 콜이 CONNECTED 된 상태
internal class DirectCallConnectedState(private val isReconnected: Boolean) : DirectCallState() {

    override val stateName: String = DirectCallConnectedState::class.java.simpleName

    override fun onCreate(context: DirectCallStateManager) {
        context.stopConnectionTimer()
        if (isReconnected) {
            context.directCall.playSound(SendBirdCall.SoundType.RECONNECTED)
            context.directCall.statsManager.increaseReconnectionCount()
            context.directCall.statsManager.isConnectionSent = false
            context.directCall.dispatchEvent(DirectCallImpl.DirectCallEventType.RECONNECTED)
        } else {
            context.directCall.statsManager.setCallSetupFinishedTime()
            context.directCall.dispatchEvent(DirectCallImpl.DirectCallEventType.CONNECTED)
        }
        context.directCall.startStatsTimer()
        context.directCall.isReconnected = isReconnected
    }

    override fun onDestroy(context: DirectCallStateManager) {
        // The RECONNECTED sound is only played when isReconnected is true, so only then is it
        // stopped here.
        if (isReconnected) {
            context.directCall.stopSound(SendBirdCall.SoundType.RECONNECTED)
        }
    }

    override fun onOfferReceived(context: DirectCallStateManager, command: OfferPushCommand) {
        super.onOfferReceived(context, command)
        // The offer is handed on to the reconnecting state, while a reconnect raised by the peer
        // connection below passes null.
        context.changeState(DirectCallReconnectingState(offer = command))
    }

    override fun onPeerConnectionReconnecting(context: DirectCallStateManager) {
        super.onPeerConnectionReconnecting(context)
        context.changeState(DirectCallReconnectingState(offer = null))
    }

    override fun end(context: DirectCallStateManager) {
        super.end(context)
        // Without a call id no end request is sent, but closing still follows.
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

    override fun onEndReceived(context: DirectCallStateManager, command: BaseEndPushCommand) {
        super.onEndReceived(context, command)
        context.changeState(DirectCallClosingState())
    }
}
