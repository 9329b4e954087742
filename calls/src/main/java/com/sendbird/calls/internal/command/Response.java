/*
 * Marker interface placing responses under Command; it declares no members.
 */
package com.sendbird.calls.internal.command;

public interface Response extends Command {
}
