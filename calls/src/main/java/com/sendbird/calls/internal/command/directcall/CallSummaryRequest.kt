/*
 * Posts a call summary to that call's summary endpoint with the session token. The body wraps the
 * summary's JSON with a format version and the user's role, and the reply maps to an empty
 * response type.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.ApiRequest.HttpRequestMethod
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.directcall.CallSummary
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class CallSummaryRequest(private val callSummary: CallSummary) :
    ApiRequest, Respondable<CallSummaryResponse> {
    override val url: String = "/v1/direct_calls/${callSummary.callId}/summary"
    override val method: HttpRequestMethod = HttpRequestMethod.POST
    override val isSessionTokenRequired: Boolean = true

    override val payload: String get() {
        return JsonObject().apply {
            // version is fixed at 1, and user_role is the role's string form, so the role's
            // toString decides the value sent.
            addProperty("version", 1)
            addProperty("user_role", "${callSummary.userRole}")
            add("summary_data", callSummary.toJson())
        }.let { CommandFactory.gson.toJson(it) }
    }

    override val responseClass: Class<*> get() {
        return CallSummaryResponse::class.java
    }

}
