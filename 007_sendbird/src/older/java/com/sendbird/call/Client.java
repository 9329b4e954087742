/*
 * Transport contract: send a command with a response handler, and set the session token.
 */
package com.sendbird.call;

interface Client {
    void send(Command command, ResponseHandler responseHandler);
    void setSessionToken(String sessionToken);
}
