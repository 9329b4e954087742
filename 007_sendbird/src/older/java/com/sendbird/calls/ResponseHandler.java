/*
 * Callback receiving a response command together with a SendBirdException.
 */
package com.sendbird.calls;

interface ResponseHandler {
    void onResponse(Command command, SendBirdException e);
}
