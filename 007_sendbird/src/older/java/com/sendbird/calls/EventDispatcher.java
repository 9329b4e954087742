/*
 * Passes a command to every registered listener, synchronously and in registration order, and
 * holds the list lock while each listener runs.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

class EventDispatcher {
    private final List<EventListener> listeners = new ArrayList<>();

    void listen(@NonNull EventListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    void dispatch(@NonNull Command command) {
        if (command == null) return;

        synchronized (listeners) {
            for (EventListener listener : listeners) {
                listener.onEvent(command);
            }
        }
    }
}
