package com.sendbird.calls.internal.command

/**
 * Marker for commands built on the client itself; they skip de-duplication.
 */
internal interface InternalCommand : Command
