package com.sendbird.calls.internal.command

/**
 * A request whose plain (non-error) reply is deserialized into responseClass.
 */
internal interface Respondable<T> {
    val responseClass: Class<*>
}
