/*
 * Holds one ICE connection's description: connection type, relay protocol, IP, port and transport
 * protocol. The values are set only by the constructor, and toJson writes all five as a flat
 * object under snake_case keys, which ConnectedRequest embeds as "connection".
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.JsonObject;

class IceConnection {

    /**
     * These empty defaults never survive: the constructor assigns every field, so passing null
     * leaves the field null.
     */
    private String mConnectionType = "";
    private String mRelayProtocol = "";
    private String mIp = "";
    private int mPort = 0;
    private String mProtocol = "";

    IceConnection(String connectionType, String relayProtocol, String ip, int port, String protocol) {
        this.mConnectionType = connectionType;
        this.mRelayProtocol = relayProtocol;
        this.mIp = ip;
        this.mPort = port;
        this.mProtocol = protocol;
    }

    String getConnectionType() {
        return mConnectionType;
    }

    String getRelayProtocol() {
        return mRelayProtocol;
    }

    String getIp() {
        return mIp;
    }

    int getPort() {
        return mPort;
    }

    String getProtocol() {
        return mProtocol;
    }

    /**
     * Gson stores a null string as JsonNull, so absent values still appear as keys; port is
     * written as a number.
     */
    JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("connection_type", mConnectionType);
        jsonObject.addProperty("relay_protocol", mRelayProtocol);
        jsonObject.addProperty("ip", mIp);
        jsonObject.addProperty("port", mPort);
        jsonObject.addProperty("protocol", mProtocol);
        return jsonObject;
    }
}
