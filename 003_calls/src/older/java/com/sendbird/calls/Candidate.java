/*
 * ICE candidate value object, read by Gson from push payloads and written back by toJson. Both
 * directions use the same three keys, so sending and receiving share one format.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.JsonObject;
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName;

class Candidate {
    @SerializedName("sdp")
    private String mSdp;
    @SerializedName("sdp_mline_index")
    private int mSdpMlineIndex;
    @SerializedName("sdp_mid")
    private String mSdpMid;

    Candidate() {
        // Gson uses this constructor, so any key missing from the JSON keeps its default of "", -1
        // or "".
        this("", -1, "");
    }

    Candidate(String sdp, int sdpMlineIndex, String sdpMid) {
        mSdp = sdp;
        mSdpMlineIndex = sdpMlineIndex;
        mSdpMid = sdpMid;
    }

    String getSdp() {
        return mSdp;
    }
    int getSdpMlineIndex() {
        return mSdpMlineIndex;
    }
    String getSdpMid() {
        return mSdpMid;
    }

    JsonObject toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("sdp", mSdp);
        obj.addProperty("sdp_mline_index", mSdpMlineIndex);
        obj.addProperty("sdp_mid", mSdpMid);
        return obj;
    }
}
