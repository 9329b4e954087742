/*
 * Relative path, HTTP method and session-token flag for each outgoing request.
 */
package com.sendbird.call;

interface ApiRequest extends Request {
    enum HttpRequestMethod {
        GET,
        POST,
        PUT,
        DELETE
    }

    String getUrl();
    HttpRequestMethod getMethod();
    boolean isSessionTokenNeeded();
}
