/*
 * Empty marker interface that tags a type as a command without adding any methods.
 */
package com.sendbird.calls.internal.command;

public interface Command {
}
