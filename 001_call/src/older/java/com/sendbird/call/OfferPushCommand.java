/*
 * Holds an SGNL/offer push that Gson reads from a payload: the SDP string and the sending client's
 * ID.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;

class OfferPushCommand extends CallPushCommand {
    private static final String COMMAND = "SGNL";
    static final String TYPE = "offer";

    @SerializedName("sdp")
    private String mSdp;

    @SerializedName("client_id")
    private String mClientId;

    OfferPushCommand() {
        super(COMMAND, TYPE);
    }

    String getSdp() { return mSdp; }
    String getClientId() { return mClientId; }
}
