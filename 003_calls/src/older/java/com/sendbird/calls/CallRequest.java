/*
 * Base for call requests that share one envelope, {version, request_id, cmd, type, payload},
 * whether sent over the WebSocket or POSTed with a session token to /v1/action/direct_call.
 * Subclasses fix cmd and type in their constructors and supply the payload through getDataObject.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.JsonObject;

abstract class CallRequest extends WebSocketRequest implements ApiRequest {
    private static final int VERSION = 1;
    private String mCommand;
    private String mType;

    CallRequest(String command, String type) {
        mCommand = command;
        mType = type;
    }

    int getVersion() {
        return VERSION;
    }

    String getCommand() {
        return mCommand;
    }

    String getType() {
        return mType;
    }

    abstract JsonObject getDataObject();

    @Override
    public String getUrl() {
        return "/v1/action/direct_call";
    }

    @Override
    public HttpRequestMethod getMethod() {
        return HttpRequestMethod.POST;
    }

    @Override
    public boolean isSessionTokenNeeded() {
        return true;
    }

    @Override
    public boolean isInternalApi() {
        return false;
    }

    /**
     * Example: AliveRequest("c1") yields
     * {"version":1,"request_id":<id>,"cmd":"SGNL","type":"alive","payload":{"call_id":"c1"}}.
     */
    JsonObject toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("version", getVersion());
        obj.addProperty("request_id", getRequestId());
        obj.addProperty("cmd", getCommand());
        obj.addProperty("type", getType());
        obj.add("payload", getDataObject());
        return obj;
    }

    @Override
    public String getPayload() {
        return CommandFactory.sGson.toJson(toJson());
    }
}
