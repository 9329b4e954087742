/*
 * Authentication reply that Gson fills from the user and sbcall_session_token keys.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.User
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class AuthenticateResponse : ApiResponse {
    @SerializedName("user")
    internal var user: User? = null
        private set

    /**
     * Stays null when the reply omits the token.
     */
    @SerializedName("sbcall_session_token")
    internal var sessionToken: String? = null
        private set
}
