/*
 * Fetches a page of the user's direct call history with a session-token GET, sending its filters
 * as a query string that UrlUtils builds from a map of parameters.
 */
package com.sendbird.call;

import java.util.HashMap;
import java.util.List;

class DirectCallLogListRequest implements ApiRequest {
    private String mMyUserId;
    private DirectCallUserRole mMyRole;
    private List<DirectCallEndResult> mEndResults;
    private int mLimit;
    private String mNextToken;

    public DirectCallLogListRequest(String myUserId, DirectCallUserRole myRole,
                                    List<DirectCallEndResult> endResults, int limit, String nextToken) {
        mMyUserId = myUserId;
        mMyRole = myRole;
        mEndResults = endResults;
        mLimit = limit;
        mNextToken = nextToken;
    }

    @Override
    public String getUrl() {
        return "/v1/users/" + mMyUserId + "/calls";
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
    public String getPayload() {
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "direct_call");
        // The limit is sent exactly as given; no range check happens here.
        params.put("limit", String.valueOf(mLimit));
        if (mMyRole != null) {
            // toString gives "caller" or "callee", not the Gson names "dc_caller" or "dc_callee".
            params.put("role", mMyRole.toString());
        }
        // Results are comma-joined and the trailing comma dropped, so [NO_ANSWER, CANCELED] gives
        // "no_answer,canceled"; the size check keeps deleteCharAt off an empty builder.
        if (mEndResults != null && mEndResults.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (DirectCallEndResult reason: mEndResults) {
                sb.append(reason.toString());
                sb.append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
            params.put("end_result", sb.toString());
        }
        if (mNextToken != null) {
            params.put("next", mNextToken);
        }
        return UrlUtils.getQueryString(params);
    }
}
