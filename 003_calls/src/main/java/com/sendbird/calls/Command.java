package com.sendbird.calls;

/**
 * Marker for every object CommandFactory returns; callers test the concrete type.
 */
interface Command {
}
