/*
 * Acknowledgement of an alive signal that carries a call id and an alive timestamp. Both stay null
 * when they are absent from the payload.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.DirectCallResponse
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class AliveResponse : DirectCallResponse(Constants.SGNL, Constants.TYPE_ALIVE_ACK) {
    @SerializedName("call_id")
    var callId: String? = null
        private set

    @SerializedName("alive_at")
    var aliveAt: Long? = null
        private set
}
