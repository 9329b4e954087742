/*
 * Marker interface with no members of its own; it only extends Response.
 */
package com.sendbird.calls.internal.command;

public interface ApiResponse extends Response {
}
