/*
 * Holds a push token and its token type together as one immutable value.
 */
package com.sendbird.calls.internal.model

import com.sendbird.calls.internal.PushTokenType

internal data class PushData(
    val pushToken: String,
    val pushTokenType: PushTokenType
)
