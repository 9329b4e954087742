package com.sendbird.calls.internal.client

import android.content.Context
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.InternalCommand
import com.sendbird.calls.internal.command.PushCommand
import com.sendbird.calls.internal.util.Logger

/* This class filters duplicated push commands with EventDeDuplicator and dispatches commands to subscribers via EventDispatcher */
internal class EventReceiver constructor(context: Context, private val eventDispatcher: EventDispatcher) {
    private val deDuplicator: EventDeDuplicator = EventDeDuplicator(context)

    /* Dispatches the incoming push command unless it was already processed */
    internal fun onPushCommandReceived(command: PushCommand) {
        // Only push commands are de-duplicated; internal and other commands below always reach the
        // dispatcher.
        if (deDuplicator.isProcessed(command.messageId)) {
            Logger.v("[EventReceiver] onPushCommandReceived() => Ignored")
        } else {
            eventDispatcher.dispatch(command)
        }
    }

    internal fun dispatchInternalCommand(command: InternalCommand) {
        eventDispatcher.dispatch(command)
    }

    internal fun dispatch(command: Command) {
        Logger.v("[EventReceiver] command: ${command.javaClass.simpleName}")
        eventDispatcher.dispatch(command)
    }
}
