/*
 * Describes an HTTP call as a Request: its target URL, its verb, and which token it needs.
 */
package com.sendbird.calls.internal.command

interface ApiRequest : Request {
    val url: String
    val method: HttpRequestMethod
    val isSessionTokenRequired: Boolean
    val shortLivedToken: String?
        get() = null

    enum class HttpRequestMethod {
        GET, POST, PUT, DELETE
    }
}
