/*
 * Builds an authenticated PUT that upserts key-value pairs into a direct call's custom items. The
 * call id goes into the path without encoding, and getPayload serializes the map with the shared
 * CommandFactory Gson instance.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.JsonObject;

import java.util.Map;

class UpdateCustomItemsRequest implements ApiRequest {
    private Map<String, String> mCustomItems;
    private String mCallId;

    public UpdateCustomItemsRequest(String callId, Map<String, String> customItems) {
        mCustomItems = customItems;
        mCallId = callId;
    }

    @Override
    public String getUrl() {
        return "/v1/direct_calls/" + mCallId + "/custom_items";
    }

    @Override
    public HttpRequestMethod getMethod() {
        return HttpRequestMethod.PUT;
    }

    @Override
    public boolean isSessionTokenNeeded() {
        return true;
    }

    @Override
    public boolean isInternalApi() {
        return false;
    }

    @Override
    public String getPayload() {
        JsonObject obj = new JsonObject();

        // A null or empty map leaves custom_items out, so the body is just {"mode":"upsert"}. A
        // map of {a=1} gives {"custom_items":{"a":"1"},"mode":"upsert"}.
        if (mCustomItems != null && mCustomItems.size() > 0) {
            JsonObject customItemsObj = new JsonObject();
            for (Map.Entry<String, String> entry: mCustomItems.entrySet()) {
                customItemsObj.addProperty(entry.getKey(), entry.getValue());
            }
            obj.add("custom_items", customItemsObj);
        }
        // Added unconditionally, so the mode is sent even when there are no items.
        obj.addProperty("mode", "upsert");

        return CommandFactory.sGson.toJson(obj);
    }
}
