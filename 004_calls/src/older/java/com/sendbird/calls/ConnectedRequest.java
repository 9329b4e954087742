/*
 * Builds the "connected" signaling request (type "SGNL") for a call, carrying the call ID, the
 * negotiated ICE connection and whether this connection is a reconnect. The request is sent
 * without waiting for an acknowledgement.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.JsonObject;

class ConnectedRequest extends CallRequest {
    private String mCallId;
    private IceConnection mIceConnection;
    private boolean mIsReconnect;

    ConnectedRequest(String callId, IceConnection iceConnection, boolean isReconnect) {
        super("SGNL", "connected");
        mCallId = callId;
        mIceConnection = iceConnection;
        mIsReconnect = isReconnect;
    }

    @Override
    boolean isAckRequired() {
        return false;
    }

    @Override
    JsonObject getDataObject() {
        JsonObject dataObj = new JsonObject();
        dataObj.addProperty("call_id", mCallId);
        // The connection is converted to JSON on every call of getDataObject, so mIceConnection
        // must be non-null by then.
        dataObj.add("connection", mIceConnection.toJson());
        dataObj.addProperty("reconnect", mIsReconnect);
        return dataObj;
    }
}
