/*
 * Contract for HTTP API requests: path, method, whether a session token is needed and whether the
 * API is internal.
 */
package com.sendbird.calls;

interface ApiRequest extends Request {
    enum HttpRequestMethod {
        GET,
        POST,
        PUT,
        DELETE,
    }

    String getUrl();
    HttpRequestMethod getMethod();
    boolean isSessionTokenNeeded();
    boolean isInternalApi();
}
