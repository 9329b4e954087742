/*
 * Keeps one OkHttp web socket to the call server. connect builds the URL from the host,
 * application id, session token and client id and opens it; incoming text is parsed on a
 * single-thread executor and passed to the event listener, except login push commands. An
 * unrequested close or failure leads to quit, a one-second sleep and connect again, while
 * disconnect marks the close as explicit, so it does not reconnect and reports onClosed instead.
 * connectionState, webSocket and explicitDisconnect are shared by callers, the OkHttp callbacks
 * and the alive timer.
 */
package com.sendbird.calls.internal.client

import com.sendbird.calls.BuildConfig
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdError
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.ErrorResponse
import com.sendbird.calls.internal.command.LoginPushCommand
import com.sendbird.calls.internal.command.WebSocketRequest
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.shadow.okhttp3.OkHttpClient
import com.sendbird.calls.shadow.okhttp3.Request
import com.sendbird.calls.shadow.okhttp3.Response
import com.sendbird.calls.shadow.okhttp3.WebSocket
import com.sendbird.calls.shadow.okhttp3.WebSocketListener
import com.sendbird.calls.shadow.okio.ByteString
import java.util.Timer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.timer

internal class WebSocketClient constructor(private val webSocketHost: String, internal val clientId: String) {
    internal var sessionToken: String? = null
    internal var webSocketEventListener: WebSocketEventListener? = null
    /**
     * Goes to CONNECTING in connect, CONNECTED in onOpen, and CLOSING or CLOSED in the close
     * callbacks and quit; send only writes while CONNECTED.
     */
    internal var connectionState = ConnectionState.CLOSED
    private var webSocket: WebSocket? = null
    /**
     * A single thread parses and dispatches received messages one at a time, in arrival order, off
     * the OkHttp callback thread.
     */
    internal val receiveExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Set by disconnect and cleared by connect. It decides whether a close triggers a reconnect or
     * only stops the alive timer, and whether quit cancels the socket before closing it.
     */
    private var explicitDisconnect = false

    private val aliveDelegates = CopyOnWriteArrayList<AliveDelegate>()
    private var internalAliveTimer: Timer? = null

    init {
        Logger.v("[WebSocketClient] init(webSocketHost: $webSocketHost, clientId: $clientId)")
    }

    internal fun isConnectingOrConnected(): Boolean {
        return (connectionState == ConnectionState.CONNECTING) || (connectionState == ConnectionState.CONNECTED)
    }

    /**
     * Opens the web socket with the session token unless it is already connecting or connected.
     */
    @Synchronized
    internal fun connect() {
        Logger.v("[WebSocketClient] connect(). currentState = $connectionState")
        if ((connectionState == ConnectionState.CONNECTED) || (connectionState == ConnectionState.CONNECTING)) {
            return
        }
        val sessionToken = sessionToken
        if (sessionToken == null) {
            Logger.e("[WebSocketClient] connect(). sessionToken is null.")
            return
        }

        // Cleared so that a later unrequested close of this new socket reconnects.
        explicitDisconnect = false

        val endPoint = "$webSocketHost/?sendbird_app_id=${SendBirdCall.applicationId}&sbcall_session_token=${sessionToken}&sbcall_client_id=$clientId"
        val request: Request = Request.Builder().run {
            header("User-Agent", "calls-android/1.6.0-beta")
            header("Request-Sent-Timestamp", System.currentTimeMillis().toString())
            url(endPoint)
            build()
        }

        // Logs the URL without the session token.
        Logger.v("[WebSocketClient] WS request: $webSocketHost/?sendbird_app_id=${SendBirdCall.applicationId}&sbcall_client_id=$clientId")

        val client: OkHttpClient = OkHttpClient.Builder().run {
            // A read timeout of 0 disables it, so liveness rests on the pings sent every
            // PING_INTERVAL.
            readTimeout(0, TimeUnit.MILLISECONDS)
            pingInterval(PING_INTERVAL, TimeUnit.MILLISECONDS)
            build()
        }

        connectionState = ConnectionState.CONNECTING
        webSocket = client.newWebSocket(request, webSocketListener)
        // Each connect builds its own client; shutting down its dispatcher executor stops it
        // taking new tasks while already submitted ones still run.
        client.dispatcher().executorService().shutdown()
    }

    internal fun send(request: WebSocketRequest, handler: ((Command, SendBirdException?) -> Unit)?) {
        // No queueing: when not CONNECTED, the handler at once gets an ErrorResponse carrying the
        // request's id, together with a matching exception.
        if (connectionState == ConnectionState.CONNECTED) {
            Logger.v("[WebSocketClient] Send message: ${request.javaClass.simpleName} ${request.payload}")
            webSocket?.send(request.payload + '\n')
        } else {
            val code = SendBirdError.ERR_REQUEST_FAILED_DUE_TO_WEBSOCKET_CONNECTION_LOST
            val message = "Connection closed."
            handler?.invoke(ErrorResponse(request.requestId, code, message), SendBirdException.getSendBirdExceptionWithMessage(code, message))
        }
    }

    internal fun disconnect() {
        explicitDisconnect = true
        this.quit()
    }

    internal fun addAliveDelegate(delegate: AliveDelegate) {
        Logger.v("[WebSocketClient] addAliveDelegate(delegate: $delegate)")
        aliveDelegates.add(delegate)
    }

    /**
     * Closes the web socket, cancelling it first unless the disconnect is explicit, clears the reference
     * and notifies the listener on an explicit disconnect.
     */
    @Synchronized
    private fun quit() {
        Logger.v("[WebSocketClient] quit() explicitDisconnect: $explicitDisconnect")
        // On an unrequested close the socket is cancelled at once; the close with code 1000 still
        // follows, and its result is only logged while any exception is swallowed.
        if (!explicitDisconnect) {
            webSocket?.cancel()
        }
        try {
            val isClosedGracefully = webSocket?.close(1000, "")
            Logger.v("[WebSocketClient] isClosedGracefully: $isClosedGracefully")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        connectionState = ConnectionState.CLOSED
        // Clearing the reference makes later callbacks from the old socket stale in isStaleSocket.
        webSocket = null
        if (explicitDisconnect) {
            webSocketEventListener?.onClosed()
        }
    }

    /**
     * Runs on the thread of the callback that triggered it and blocks that thread for
     * RECONNECTION_BACK_OFF_PERIOD before connecting again.
     */
    private fun reconnect() {
        quit()
        try {
            Thread.sleep(RECONNECTION_BACK_OFF_PERIOD)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        connect()
    }

    internal fun onMessageReceived(text: String) {
        val command = CommandFactory.parsePushCommand(text)
        if (command == null) {
            Logger.e("[WebSocketClient] Failed to parse received text into Command.")
            return
        }
        when (command) {
            is LoginPushCommand -> {}
            else -> dispatchCommand(command)
        }
    }

    private fun dispatchCommand(command: Command) {
        Logger.v("[WebSocketClient] dispatchCommand(command: ${command.javaClass.simpleName})")
        webSocketEventListener?.onCommandReceived(command)
    }

    internal fun startInternalPingTimer() {
        Logger.v("[WebSocketClient] startInternalPingTimer()")
        internalAliveTimer?.cancel()
        // The timer thread checks first after one delay and then every delay. all returns true for
        // an empty list, so with no delegates registered, or none alive, it calls disconnect,
        // which is explicit and so reports onClosed instead of reconnecting.
        internalAliveTimer = timer(initialDelay = INTERNAL_ALIVE_TIMER_DELAY, period = INTERNAL_ALIVE_TIMER_DELAY) {
            if (aliveDelegates.all { aliveDelegate -> !aliveDelegate.isAlive() }) {
                Logger.v("[WebSocketClient] disconnectTimer fired.")
                disconnect()
            }
        }
    }

    private fun stopInternalPingTimer() {
        Logger.v("[WebSocketClient] stopInternalPingTimer()")
        internalAliveTimer?.cancel()
        internalAliveTimer = null
    }

    @Synchronized
    private fun isStaleSocket(socket: WebSocket): Boolean {
        // A callback from a socket other than the current one is ignored, unless the disconnect
        // was explicit. For example, after disconnect, quit has set webSocket to null, yet the old
        // socket's onClosed still passes and stops the timer.
        return !explicitDisconnect && socket !== this.webSocket
    }

    internal fun handleDisconnection() {
        if (!explicitDisconnect) {
            reconnect()
        } else {
            stopInternalPingTimer()
        }
    }

    private val webSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Logger.v("[WebSocketClient] onOpen().")
            // Marks the connection live, notifies the listener, then restarts the alive timer,
            // cancelling any earlier one.
            connectionState = ConnectionState.CONNECTED
            with(webSocketEventListener) {
                this?.onOpened()
            }
            startInternalPingTimer()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            Logger.v("[WebSocketClient][${clientId}] onMessage(). Received text: \n${text}")
            receiveExecutor.execute { onMessageReceived(text) }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            Logger.v("[WebSocketClient] onMessage(). bytes = $bytes")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            Logger.v("[WebSocketClient] onClosing(code: $code, reason: $reason)")
            // onClosing and onClosed can both arrive for one socket. The first one reconnects,
            // which replaces webSocket, so the second is stale here and ignored.
            if (isStaleSocket(webSocket)) return
            connectionState = ConnectionState.CLOSING
            handleDisconnection()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Logger.v("[WebSocketClient] onClosed(code: $code, reason: $reason)")
            if (isStaleSocket(webSocket)) return
            connectionState = ConnectionState.CLOSED
            handleDisconnection()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Logger.v("[WebSocketClient] onFailure(t: ${t.message})")
            if (isStaleSocket(webSocket)) return
            connectionState = ConnectionState.CLOSED
            handleDisconnection()
        }
    }

    interface AliveDelegate {
        fun isAlive(): Boolean
    }

    interface WebSocketEventListener {
        fun onOpened()
        fun onClosed()
        fun onCommandReceived(command: Command)
    }

    enum class ConnectionState {
        CLOSED,
        CLOSING,
        CONNECTING,
        CONNECTED,
    }

    companion object {
        private const val RECONNECTION_BACK_OFF_PERIOD = 1000L
        /**
         * Ten minutes when running under tests, five seconds otherwise.
         */
        private val INTERNAL_ALIVE_TIMER_DELAY: Long = if (BuildConfig.isRunningOnTest.get()) 10 * 60 * 1000L else 5 * 1000L
        private const val PING_INTERVAL = 5 * 1000L
    }
}
