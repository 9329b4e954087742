/*
 * Contract for sending requests, managing the session token and feeding in commands from push
 * messages or fetched lists.
 */
package com.sendbird.calls;

import java.util.List;

interface CommandSender {
    void send(Request request, ResponseHandler handler);
    void setSessionToken(String sessionToken);
    void retrieveCommands(List<String> callIds);
    void destroy();

    void onFcmPushMessageReceived(Command command);
}
