/*
 * Exposes the current user to internal code; currentUser may be null.
 */
package com.sendbird.calls.internal

import com.sendbird.calls.User

internal interface UserContainer {
    val currentUser: User?
}
