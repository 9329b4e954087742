/*
 * Socket response that exposes a request id through getRequestId.
 */
package com.sendbird.calls;

interface WebSocketResponse extends Response {
    String getRequestId();
}
