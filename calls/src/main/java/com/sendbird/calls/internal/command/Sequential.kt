/*
 * Contract for commands that expose a string identifier and an integer sequence number.
 */
package com.sendbird.calls.internal.command

internal interface Sequential {
    val identifier: String
    val sequenceNumber: Int
}
