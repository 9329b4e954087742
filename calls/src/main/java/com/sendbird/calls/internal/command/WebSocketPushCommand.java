/*
 * Marker interface for push commands received over the socket; it declares no members.
 */
package com.sendbird.calls.internal.command;

public interface WebSocketPushCommand extends PushCommand {
}
