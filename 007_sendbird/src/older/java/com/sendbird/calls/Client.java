/*
 * Declares a client contract: set a session token, and send commands each paired with a handler.
 */
package com.sendbird.calls;

interface Client {

    void setSessionToken(String sessionToken);

    void send(Command command, ResponseHandler handler);
}
