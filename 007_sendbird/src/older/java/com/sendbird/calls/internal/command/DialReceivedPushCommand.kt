/*
 * Models the push reporting that a dial reached the callee, carrying the callee's delivery info
 * and how it was received; both stay null when omitted.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.model.DeliveryInfo
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class DialReceivedPushCommand : DirectCallPushCommand(
    Constants.CALL,
    Constants.TYPE_DIAL_RCV
) {
    @SerializedName("callee_delivery_info")
    var calleeDeliveryInfo: DeliveryInfo? = null
        private set

    @SerializedName("received_type")
    var receivedType: String? = null
        private set
}
