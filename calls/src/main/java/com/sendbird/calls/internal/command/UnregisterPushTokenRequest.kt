/*
 * Deletes one push token of the given type from a user's account, with a session token and an
 * empty JSON body.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.PushTokenType
import com.sendbird.calls.internal.util.getEmptyJson
import com.sendbird.calls.internal.util.urlEncodeUTF8

internal class UnregisterPushTokenRequest(
    private val userId: String,
    private val pushToken: String,
    private val pushTokenType: PushTokenType
) : ApiRequest {

    /**
     * Only the user id is URL-encoded; the type value and the token go into the path as they are.
     */
    override val url: String
        get() = "/v1/users/" + userId.urlEncodeUTF8() + "/push/" + pushTokenType.value + "/" + pushToken

    override val method = ApiRequest.HttpRequestMethod.DELETE

    override val shortLivedToken: String?
        get() = super.shortLivedToken

    override val payload: String = getEmptyJson()

    override val isSessionTokenRequired = true
}
