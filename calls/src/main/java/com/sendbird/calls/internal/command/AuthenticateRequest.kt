/*
 * Builds the login call for one user: a POST to a per-user path, sent without a session token,
 * whose JSON body holds the app id and, when present, an access token; the reply is read as
 * AuthenticateResponse.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.command.ApiRequest.HttpRequestMethod
import com.sendbird.calls.internal.util.urlEncodeUTF8
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class AuthenticateRequest(
    private val appId: String,
    private val userId: String,
    private val accessToken: String?
) : ApiRequest, Respondable<AuthenticateResponse> {

    override val method: HttpRequestMethod = HttpRequestMethod.POST

    /**
     * This login request is sent without a session token.
     */
    override val isSessionTokenRequired: Boolean = false

    /**
     * The path is rebuilt from userId on each read, with the id passed through urlEncodeUTF8.
     */
    override val url: String
        get() = "/v1/users/${userId.urlEncodeUTF8()}/login"

    override val payload: String get() {
        val jsonObject = JsonObject().apply {
            addProperty("app_id", appId)

            // The access token is only sent when one was given
            accessToken?.let {
                addProperty("access_token", it)
            }
        }
        // With a null token, the body holds only the app_id field.
        return CommandFactory.gson.toJson(jsonObject)
    }

    override val responseClass: Class<AuthenticateResponse> get() = AuthenticateResponse::class.java
}
