/*
 * Turns ApiRequest commands into OkHttp requests and hands the result to a caller's handler as a
 * parsed Command or a SendBirdException. send checks the URL and the session token, sets
 * identifying headers, and picks the HTTP method. newCall then enqueues the request, and
 * parseResponse reads the body as text. CommandFactory turns that text into a Command, which send
 * sorts into success or error. The mutable sessionToken is read on every send, so it must be set
 * before any command that needs it. Handlers run from OkHttp's asynchronous callback, not on the
 * caller's thread.
 */
package com.sendbird.calls.internal.client

import android.os.Build
import android.util.Log
import com.sendbird.calls.SendBirdError
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.ApiResponse
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.ErrorResponse
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.shadow.okhttp3.Call
import com.sendbird.calls.shadow.okhttp3.Callback
import com.sendbird.calls.shadow.okhttp3.MediaType
import com.sendbird.calls.shadow.okhttp3.OkHttpClient
import com.sendbird.calls.shadow.okhttp3.Request
import com.sendbird.calls.shadow.okhttp3.RequestBody
import com.sendbird.calls.shadow.okhttp3.Response
import java.io.IOException

/**
 * baseUrl is prefixed to every command path, and clientId goes out in a header on every request
 * that is sent.
 */
internal class ApiClient(private val baseUrl: String, internal val clientId: String) {
    /**
     * An empty value means no session yet. Because it is read when each request is built, a new
     * value affects only later sends.
     */
    internal var sessionToken = ""

    /**
     * A single OkHttpClient per ApiClient, so all its requests share one dispatcher and connection
     * pool.
     */
    private val okHttpClient = OkHttpClient()
    /**
     * Content type for the bodies of POST, PUT and DELETE requests.
     */
    private val mediaTypeJson = MediaType.parse("application/json; charset=utf-8")

    init {
        Logger.v("[ApiClient] init(baseUrl: $baseUrl, clientId: $clientId)")
    }

    /**
     * Sends an API request over HTTP; the handler gets either a parsed response or an error.
     */
    internal fun send(command: Command, handler: ((response: Command?, error: SendBirdException?) -> Unit)? = null) {
        Logger.v("[ApiClient] send(command: $command) baseUrl: $baseUrl, clientId: $clientId")

        // Commands that are not ApiRequest are dropped without calling the handler.
        if (command !is ApiRequest) return
        // Checked before any header is built, so a command with no path fails at once with an
        // error naming "HTTP URL".
        if (command.url.isEmpty()) {
            Logger.e("[ApiClient] url is empty. ${command::class.java.simpleName}")
            handler?.let {
                it.invoke(null, SendBirdException.getSendBirdException("HTTP URL"))
            }
            return
        }

        // Request.Builder.header replaces any earlier value under the same name, so each of these
        // headers appears once.
        val requestBuilder = Request.Builder()
            .header("Content-Type", "application/json")
            .header("Connection", "Keep-Alive")
            .header("User-Agent", "calls-android/1.6.0-beta")
            .header("SendBird", "android,${OSVersion},1.6.0-beta")
            .header("SBCall-Client-Id", clientId)

        // An empty token fails only commands that require one; others go out without the header.
        if (sessionToken.isNotEmpty()) {
            requestBuilder.header("SBCall-Session-Token", sessionToken)
        } else {
            if (command.isSessionTokenRequired) {
                Logger.e("[ApiClient] sessionToken is null.")
                handler?.let {
                    it.invoke(null, SendBirdException.getSendBirdException(SendBirdError.USER_NOT_AUTHENTICATED))
                }
                return
            }
        }

        // Added whenever the command carries one, so a request may have both this and the session
        // token header.
        command.shortLivedToken?.let {
            requestBuilder.header("sbcall-short-time-token", it)
        }

        Logger.v("[ApiClient] API request: ${command.method} ${getHttpUrl(command)} payload: ${command.payload}")
        // GET puts the payload in the query string; the other methods send it as a JSON body.
        when(command.method) {
            ApiRequest.HttpRequestMethod.GET -> {
                requestBuilder.get()
                requestBuilder.url(getHttpUrl(command))
            }
            ApiRequest.HttpRequestMethod.POST -> {
                // The payload string becomes the JSON body as given. For example, baseUrl "B" and
                // url "/u" give the address "B/u".
                requestBuilder.post(RequestBody.create(mediaTypeJson, command.payload))
                requestBuilder.url(baseUrl + command.url)
            }
            ApiRequest.HttpRequestMethod.PUT -> {
                requestBuilder.put(RequestBody.create(mediaTypeJson, command.payload))
                requestBuilder.url(baseUrl + command.url)
            }
            ApiRequest.HttpRequestMethod.DELETE -> {
                requestBuilder.delete(RequestBody.create(mediaTypeJson, command.payload))
                requestBuilder.url(baseUrl + command.url)
            }
        }

        val request = requestBuilder.build()

        // At most one of response or error is set per callback, so the handler is invoked at most
        // once per request.
        newCall(request) { response, error ->
            if (response != null) {
                val responseCommand = CommandFactory.parseApiCommand(command, response)
                // A body that CommandFactory cannot turn into any Command is reported as
                // ERR_WRONG_RESPONSE.
                if (responseCommand == null) {
                    Logger.e("[ApiClient] Failed to parse response into Command. request : $command.")
                    handler?.invoke(null, SendBirdException.getSendBirdExceptionWithMessage(SendBirdError.ERR_WRONG_RESPONSE, "Failed to parse response"))
                } else if (responseCommand is ErrorResponse) {
                    // The error response itself is passed along with the exception built from its
                    // code and message.
                    handler?.invoke(responseCommand, SendBirdException.getSendBirdExceptionWithMessage(responseCommand.code, responseCommand.message))
                } else if (responseCommand is ApiResponse) {
                    handler?.invoke(responseCommand, null)
                } else {
                    // Reached when parsing yields a Command that is neither an ErrorResponse nor
                    // an ApiResponse, which the handler's contract cannot carry.
                    handler?.invoke(null, SendBirdException.getSendBirdExceptionWithMessage(SendBirdError.ERR_WRONG_RESPONSE, "Parsed command ${responseCommand::class.java.simpleName} is not a ApiResponse."))
                }
            } else if (error != null) {
                handler?.invoke(null, error)
            }
        }
    }

    private fun newCall(request: Request, handler: (response: String?, error: SendBirdException?) -> Unit) {
        okHttpClient.newCall(request).enqueue(object : Callback {
            // A canceled call never reaches the handler.
            override fun onFailure(call: Call, e: IOException) {
                Logger.e("[ApiClient] onFailure(). request = $request isCanceled = ${call.isCanceled()}, ${Log.getStackTraceString(e)}")
                // Cancellation is checked so that only real network failures become
                // ERR_REQUEST_FAILED.
                if (!call.isCanceled()) {
                    handler.invoke(null, SendBirdException.getSendBirdExceptionWithMessage(SendBirdError.ERR_REQUEST_FAILED, e.message))
                }
            }

            // Any status code is passed on as a body; telling errors apart is left to
            // CommandFactory.
            override fun onResponse(call: Call, response: Response) {
                try {
                    // Failures while reading the body surface here as a SendBirdException, which
                    // the catch below forwards instead of letting it escape the callback.
                    val body = parseResponse(response)
                    handler.invoke(body, null)
                } catch (e: SendBirdException) {
                    Logger.e("[ApiClient] Failed to parse response. $e")
                    handler.invoke(null, e)
                }
            }
        })
    }

    @Throws(SendBirdException::class)
    private fun parseResponse(response: Response): String {
        // A response with no body is treated as a request failure with the message "Response is
        // null".
        val responseBody = response.body()
        if (responseBody != null) {
            try {
                // OkHttp's string() reads the whole body and closes it, so it can be read only
                // once.
                val body = responseBody.string()
                Logger.v("[ApiClient] API response: ${response.code()} $body")
                return body
            } catch (e: Exception) {
                Logger.e("[ApiClient] Failed to get Response's body. ${e.message}")
                throw SendBirdException.getSendBirdExceptionWithMessage(SendBirdError.ERR_REQUEST_FAILED, e.message)
            }
        } else {
            throw SendBirdException.getSendBirdExceptionWithMessage(SendBirdError.ERR_REQUEST_FAILED, "Response is null")
        }
    }

    /**
     * The Android API level as text. For example, SDK_INT 30 gives "30", so the SendBird header
     * starts "android,30,".
     */
    private val OSVersion: String
        get() = Build.VERSION.SDK_INT.toString()

    /**
     * Used only for the log line and GET requests; other methods build their URL from baseUrl
     * directly.
     */
    private fun getHttpUrl(request: ApiRequest): String {
        // For GET, the payload is appended as given after a "?". For example, baseUrl "B", url
        // "/x" and payload "a=1" give "B/x?a=1", and an empty payload gives "B/x".
        return if (request.method == ApiRequest.HttpRequestMethod.GET) {
            val builder = StringBuilder(baseUrl + request.url)
            if (request.payload.isNotEmpty()) {
                builder.append("?").append(request.payload)
            }
            builder.toString()
        } else {
            // For non-GET methods this is the path without baseUrl.
            request.url
        }
    }
}
