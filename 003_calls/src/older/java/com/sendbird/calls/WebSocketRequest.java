/*
 * Base for socket requests. Each instance gets a random UUID string as its request id, and
 * subclasses decide whether an acknowledgement is required.
 */
package com.sendbird.calls;

import java.util.UUID;

abstract class WebSocketRequest implements Request {
    private String mRequestId;

    WebSocketRequest() {
        mRequestId = UUID.randomUUID().toString();
    }

    String getRequestId() {
        return mRequestId;
    }

    abstract boolean isAckRequired();
}
