/*
 * Callback that receives each command the dispatcher passes on.
 */
package com.sendbird.calls;

interface EventListener {
    void onEvent(Command event);
}
