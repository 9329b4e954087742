/*
 * Models the incoming push that reports a dial was received. Gson fills both nullable fields from
 * JSON, and their private setters stop other code from changing them.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.DirectCallPushCommand
import com.sendbird.calls.internal.model.DeliveryInfo
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class DialReceivedPushCommand : DirectCallPushCommand(Constants.CALL, Constants.TYPE_DIAL_RCV) {
    @SerializedName("callee_delivery_info")
    var calleeDeliveryInfo: DeliveryInfo? = null
        private set

    @SerializedName("received_type")
    var receivedType: String? = null
        private set
}
