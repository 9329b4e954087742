/*
 * Describes an authenticated GET to the missed-signal endpoint. The call ids are joined with
 * commas into one call_ids parameter, which UrlUtils turns into the query string.
 */
package com.sendbird.calls;

import java.util.HashMap;
import java.util.List;

class CommandListRequest implements ApiRequest {
    private List<String> mCallIds;

    CommandListRequest(List<String> callIds) {
        mCallIds = callIds;
    }

    @Override
    public String getUrl() {
        return "/v1/direct_calls/missed_signal";
    }

    @Override
    public HttpRequestMethod getMethod() {
        return HttpRequestMethod.GET;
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
        // With a null or empty id list there is no payload.
        if (mCallIds == null || mCallIds.size() <= 0) {
            return null;
        }

        HashMap<String, String> params = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (String callId : mCallIds) {
            sb.append(callId).append(",");
        }
        // Removes the trailing comma, so ids "a" and "b" give "a,b". The list is non-empty here,
        // so there is always a comma to remove.
        sb.deleteCharAt(sb.length() - 1);
        params.put("call_ids", sb.toString());
        return UrlUtils.getQueryString(params);
    }
}
