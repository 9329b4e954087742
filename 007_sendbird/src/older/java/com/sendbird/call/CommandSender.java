/*
 * Outgoing command channel that sends commands, holds a session token, and can be shut down.
 */
package com.sendbird.call;

interface CommandSender {
    void send(Command command, ResponseHandler futureHandler);
    void setSessionToken(String sessionToken);
    void destroy();
}
