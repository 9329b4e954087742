/*
 * Routes incoming commands to the EventDispatcher. Push payloads are parsed and, like WebSocket
 * commands, checked against one shared EventDeDuplicator, so a message that arrives through both
 * channels is dispatched once. Internal and directly dispatched commands skip that check.
 */
package com.sendbird.calls;

import android.content.Context;
import android.support.annotation.NonNull;

import com.sendbird.calls.shadow.com.google.gson.JsonObject;

class EventReceiver {
    private EventDeDuplicator mDeDuplicator;
    private EventDispatcher mEventDispatcher;

    EventReceiver(Context context, @NonNull EventDispatcher eventDispatcher) {
        mDeDuplicator = new EventDeDuplicator(context);
        mEventDispatcher = eventDispatcher;
    }

    void onPushMessageReceived(JsonObject payload) {
        Logger.d("[EventReceiver] onPushMessageReceived(payload: " + payload + ")");
        // Only an FcmPushCommand goes on; any other parse result, including null, is logged as an
        // error and dropped.
        Command command = CommandFactory.parseCallCommand(payload);
        if (command instanceof FcmPushCommand) {
            onPushCommandReceived((PushCommand) command);
        } else {
            Logger.e("[EventReceiver] Failed to parse fcm push message into FcmPushCommand.");
        }
    }

    void onWebSocketCommandReceived(WebSocketPushCommand command) {
        Logger.d("[EventReceiver] onWebSocketCommandReceived()");
        if (mDeDuplicator.isProcessed(command.getMessageId())) {
            Logger.d("[EventReceiver] onWebSocketCommandReceived() => Ignored");
            return;
        }

        mEventDispatcher.dispatch(command);
    }

    void onPushCommandReceived(PushCommand command) {
        if (command == null) return;

        // A null or empty message id is never marked processed, so such commands are dispatched
        // every time.
        if (mDeDuplicator.isProcessed(command.getMessageId())) {
            Logger.d("[EventReceiver] onPushCommandReceived() => Ignored");
            return;
        }

        mEventDispatcher.dispatch(command);
    }

    void dispatchInternalCommand(InternalCommand command) {
        mEventDispatcher.dispatch(command);
    }

    void dispatch(Command command) {
        // Unlike dispatchInternalCommand, this logs the command class first, so a null command
        // fails here with a NullPointerException.
        Logger.d("[EventReceiver] command: " + command.getClass().getSimpleName());
        mEventDispatcher.dispatch(command);
    }
}
