package com.sendbird.calls;

/**
 * Marker for inbound commands; it adds nothing to Command.
 */
interface Response extends Command {
}
