/*
 * Wraps each call command in one JSON envelope of version, request ID, cmd, type and a payload
 * that each subclass supplies through getDataObject. As an API request, every subclass is a POST
 * to the direct call action path and needs a session token.
 */
package com.sendbird.call;

import com.sendbird.call.shadow.com.google.gson.JsonObject;

abstract class CallRequest extends WebSocketRequest implements ApiRequest {
    private final static int VERSION = 1;
    private String mCommand;
    private String mType;

    CallRequest(String command, String type) {
        mCommand = command;
        mType = type;
    }

    int getVersion() { return VERSION; }
    String getCommand() { return mCommand; }
    String getType() { return mType; }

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

    /**
     * For a dial subclass this yields
     * {"version":1,"request_id":...,"cmd":"CALL","type":"dial","payload":{...}}, with the payload
     * nested as an object rather than flattened.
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
