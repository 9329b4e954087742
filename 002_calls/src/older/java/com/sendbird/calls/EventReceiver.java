/*
 * Hands commands to the EventDispatcher, first filtering push commands through an
 * EventDeDuplicator keyed by message id so that a push it reports as processed is dropped; null
 * pushes are ignored. Internal commands and commands passed to dispatch skip this check and always
 * reach the dispatcher.
 */
package com.sendbird.calls;

import android.content.Context;
import android.support.annotation.NonNull;

class EventReceiver {
    private EventDeDuplicator mDeDuplicator;
    private EventDispatcher mEventDispatcher;

    EventReceiver(Context context, @NonNull EventDispatcher eventDispatcher) {
        mDeDuplicator = new EventDeDuplicator(context);
        mEventDispatcher = eventDispatcher;
    }

    void onPushCommandReceived(PushCommand pushCommand) {
        if (pushCommand == null) {
            return;
        }

        // DeDuplicate events from Message
        if (mDeDuplicator.isProcessed(pushCommand.getMessageId())) {
            Logger.d("[EventReceiver] onPushCommandReceived() => Ignored");
            return;
        }

        mEventDispatcher.dispatch(pushCommand);
    }

    void dispatchInternalCommand(InternalCommand internalCommand) {
        mEventDispatcher.dispatch(internalCommand);
    }

    /**
     * Logs the class name before dispatching, so the command must not be null.
     */
    void dispatch(Command command) {
        Logger.d("[EventReceiver] command: " + command.getClass().getSimpleName());
        mEventDispatcher.dispatch(command);
    }
}
