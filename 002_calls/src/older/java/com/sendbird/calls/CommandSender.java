/*
 * The calls a sending channel offers: send a request with a response handler, set or clear the
 * session token, shut down, accept a push command, and fetch commands for given call ids.
 */
package com.sendbird.calls;

import java.util.List;

interface CommandSender {
    void send(Request request, ResponseHandler handler);
    void setSessionToken(String sessionToken);
    void destroy();
    void onPushMessageReceived(Command command);
    void retrieveCommands(List<String> callIds);
}
