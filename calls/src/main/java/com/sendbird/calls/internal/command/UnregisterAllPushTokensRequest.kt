package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.PushTokenType
import com.sendbird.calls.internal.util.getEmptyJson
import com.sendbird.calls.internal.util.urlEncodeUTF8

internal class UnregisterAllPushTokensRequest(userId: String, pushTokenType: PushTokenType) : ApiRequest {

    /**
     * The user id is URL-encoded for the path; no token follows the token type here.
     */
    override val url: String = "/v1/users/" + userId.urlEncodeUTF8() + "/push/" + pushTokenType.value

    override val method = ApiRequest.HttpRequestMethod.DELETE

    override val shortLivedToken: String?
        get() = super.shortLivedToken

    override val payload: String = getEmptyJson()

    override val isSessionTokenRequired = true
}
