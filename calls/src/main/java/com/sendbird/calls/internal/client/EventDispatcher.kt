package com.sendbird.calls.internal.client

import com.sendbird.calls.internal.command.Command

/* This class dispatches all the supported web-socket commands to the subscribers which are set up by listen */
internal class EventDispatcher {
    private val listeners = mutableListOf<(Command) -> Unit>()

    internal fun listen(listener: ((Command) -> Unit)) {
        synchronized(listeners) {
            listeners.add(listener)
        }
    }

    internal fun dispatch(command: Command) {
        // Listeners run on the caller's thread in registration order. The lock is held for the
        // whole pass, so listen() blocks until a running dispatch returns.
        synchronized(listeners) {
            listeners.forEach {
                it.invoke(command)
            }
        }
    }
}
