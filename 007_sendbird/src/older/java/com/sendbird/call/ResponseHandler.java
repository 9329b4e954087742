/*
 * Callback that receives a Command response together with a SendBirdException.
 */
package com.sendbird.call;

interface ResponseHandler {
    void onResponse(Command response, SendBirdException e);
}
