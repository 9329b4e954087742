/*
 * Sends outgoing requests over either the web socket or the API client and passes every incoming
 * command through one path: replies, web socket frames, push messages and retrieved command lists.
 * Commands marked Sequential are buffered in a SequenceManager for each identifier, which hands
 * them to route when it releases them. route sends push and internal commands to the EventReceiver
 * and all others to a response handler; for a web socket response, the handler is looked up in
 * acks by request id. Deliveries run on one single-thread executor, so they run one at a time in
 * submission order. The clients stay null until init is called.
 */
package com.sendbird.calls.internal.client

import android.text.TextUtils
import com.sendbird.calls.DirectCallUserRole
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdError
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.DirectCallRequest
import com.sendbird.calls.internal.command.DirectCallSnapshotCommand
import com.sendbird.calls.internal.command.ErrorResponse
import com.sendbird.calls.internal.command.FcmPushCommand
import com.sendbird.calls.internal.command.InternalCommand
import com.sendbird.calls.internal.command.PushCommand
import com.sendbird.calls.internal.command.Request
import com.sendbird.calls.internal.command.Response
import com.sendbird.calls.internal.command.Sequential
import com.sendbird.calls.internal.command.WebSocketConnectedCommand
import com.sendbird.calls.internal.command.WebSocketResponse
import com.sendbird.calls.internal.command.directcall.CommandListRequest
import com.sendbird.calls.internal.command.directcall.CommandListResponse
import com.sendbird.calls.internal.command.directcall.OtherDeviceAcceptedPushCommand
import com.sendbird.calls.internal.command.directcall.OtherDeviceDeclinedPushCommand
import com.sendbird.calls.internal.util.Logger
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal open class CommandRouter: CommandSender {
    private var isApiOnlyMode = false
    private var apiClient: ApiClient? = null
    protected var eventReceiver: EventReceiver? = null
    /**
     * The setter attaches this router's listener to each client assigned, so that client's open
     * and command events reach route and handleReceivedCommand.
     */
    private var webSocketClient: WebSocketClient? = null
        set(value) {
            field = value
            value?.webSocketEventListener = webSocketEventListener
        }
    private val singleThreadExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Once the executor is shut down, the task is skipped instead of being rejected with an
     * exception.
     */
    private fun runOnSingleThreadPool(runnable: Runnable) {
        if (!singleThreadExecutor.isShutdown) {
            singleThreadExecutor.execute(runnable)
        }
    }
    /**
     * Created lazily, one per Sequential identifier; this class never removes entries.
     */
    private val sequenceManagers = ConcurrentHashMap<String, SequenceManager>()
    /**
     * Pending handlers keyed by request id; an entry leaves when a web socket response carrying
     * that id is routed or when its timer fires.
     */
    internal val acks = ConcurrentHashMap<String, AckHandler>()
    private val clientId: String?
        get() = apiClient?.clientId

    internal fun init(apiClient: ApiClient, webSocketClient: WebSocketClient, eventReceiver: EventReceiver) {
        Logger.v("[CommandRouter] init()")

        this.apiClient = apiClient
        this.webSocketClient = webSocketClient
        this.eventReceiver = eventReceiver
    }

    /**
     * A DirectCallRequest uses the web socket only while it is connected and API-only mode is off;
     * otherwise it goes through the API client. An ApiRequest always uses the API client. Any
     * other request, or null, is ignored and the handler is never called.
     */
    override fun send(request: Request?, handler: ((Command?, SendBirdException?) -> Unit)?) {
        if (request is DirectCallRequest) {
            val requestId = request.requestId
            if (handler != null && request.isAckRequired) {
                // Registered before sending, so a fast reply can find its handler. Without a
                // handler, or for a request that requires no ack, no timeout is armed.
                acks[requestId] = AckHandler(requestId, handler)
            }

            if (webSocketClient?.connectionState == WebSocketClient.ConnectionState.CONNECTED && !isApiOnlyMode) {
                webSocketClient?.send(request) { response, e ->
                    handleReceivedCommand(response, e, handler)
                }
            } else {
                // Comparing with false means a null client starts no connection, since null is not
                // false.
                if (webSocketClient?.isConnectingOrConnected() == false) {
                    webSocketClient?.connect()
                }
                apiClient?.send(request) { response, e ->
                    handleReceivedCommand(response, e, handler)
                }
            }
        } else if (request is ApiRequest) {
            apiClient?.send(request) { response, e ->
                handleReceivedCommand(response, e, handler)
            }
        }
    }

    /**
     * Errors from the request reach only the handler, and an empty list routes nothing.
     */
    override fun retrieveCommands(callIds: List<String>, handler: CompletionHandler?) {
        Logger.v("[CommandRouter] retrieveCommands(callIds: $callIds)")

        val request = CommandListRequest(callIds)
        // Errors from this request are only passed to the handler, and an empty list does nothing.
        send(request) { response, e ->
            if (response is CommandListResponse) {
                val commandLists = response.commandLists
                commandLists.forEach {
                    // Calls placed by another client of the same user are skipped
                    if (it.userRole == DirectCallUserRole.CALLER && clientId != it.callerClientId) {
                        return@forEach
                    }

                    Logger.v("[CommandRouter] myClientId: $clientId, commandList: $it")
                    // TextUtils.equals treats two nulls as equal, so a callee with no client id on
                    // either side counts as this device.
                    if (it.userRole == DirectCallUserRole.CALLEE && !TextUtils.equals(clientId, it.calleeClientId)) {
                        val acceptResponse = it.acceptResponse
                        if (acceptResponse != null) {
                            // The call was accepted elsewhere, so its commands and snapshot are
                            // not replayed.
                            handleReceivedCommand(OtherDeviceAcceptedPushCommand(acceptResponse.callId), null, null)
                            return@forEach
                        } else {
                            val declineResponse = it.declineResponse
                            if (declineResponse != null) {
                                // A decline on another device is reported, and then the commands
                                // and snapshot are still replayed below.
                                route(OtherDeviceDeclinedPushCommand(declineResponse), null, null)
                            }
                        }
                    }

                    val callId = it.callId
                    val snapshot = it.snapshot

                    // Stored commands are replayed before the snapshot, so the snapshot is the
                    // last thing routed for this call; it goes straight to route and skips
                    // sequencing.
                    for (c in it.commands) {
                        handleReceivedCommand(c, null, null)
                    }
                    route(DirectCallSnapshotCommand(callId, snapshot), null, null)
                }
            }
            if (handler != null) {
                // The handler gets e whatever the response type, so a success arrives as null.
                SendBirdCall.runOnThreadOption { handler.onResult(e) }
            }
        }
    }

    /**
     * When on, DirectCallRequests go through the API client even while the web socket is
     * connected.
     */
    internal fun setApiOnlyMode(enable: Boolean) {
        isApiOnlyMode = enable
    }

    override fun setSessionToken(sessionToken: String) {
        Logger.v("[CommandRouter] setSessionToken()")
        apiClient?.sessionToken = sessionToken
        webSocketClient?.sessionToken = sessionToken
    }

    override fun destroy() {
        Logger.v("[CommandRouter] destroy()")
        webSocketClient?.disconnect()
        // An empty token is set on both clients.
        setSessionToken("")
    }

    /**
     * Only FcmPushCommand is handled; any other command is dropped.
     */
    override fun onPushMessageReceived(command: Command) {
        if (command is FcmPushCommand) {
            handleReceivedCommand(command, null, null)
        }
    }

    override fun connectWebSocket() {
        webSocketClient?.connect()
    }

    /**
     * A Sequential command is queued and later routed with no exception and no handler, so e and
     * handler are dropped for it.
     */
    internal open fun handleReceivedCommand(command: Command?, e: SendBirdException?, handler: ((Command?, SendBirdException?) -> Unit)?) {
        if (command is Sequential) {
            val identifier = command.identifier
            val manager = sequenceManagers[identifier]
            if (manager != null) {
                manager.insert(command)
            } else {
                val sequenceManager = SequenceManager()
                sequenceManager.listener = { sequential ->
                    route(sequential as Command, null, null)
                }
                // If two threads create a manager for the same identifier, putIfAbsent keeps the
                // first, the other is discarded, and both commands go into the kept manager.
                val existing = sequenceManagers.putIfAbsent(identifier, sequenceManager)
                (existing ?: sequenceManager).insert(command)
            }
        } else {
            route(command, e, handler)
        }
    }

    /**
     * Push commands are checked first, then internal commands, so a command that is both goes to
     * onPushCommandReceived. Everything else goes to the handler, which an ack match can replace.
     */
    private fun route(command: Command?, e: SendBirdException?, handler: ((Command?, SendBirdException?) -> Unit)?) {
        Logger.v("[CommandRouter] route(command: $command, e: $e)")

        var responseHandler = handler
        var exception = e
        if (command is PushCommand) {
            runOnSingleThreadPool { eventReceiver?.onPushCommandReceived(command) }
            return
        }

        if (command is InternalCommand) {
            runOnSingleThreadPool { eventReceiver?.dispatchInternalCommand(command) }
            return
        }

        if (command is Response) {
            if (command is ErrorResponse) {
                // An ErrorResponse overrides any exception that was passed in with one built from
                // its code and message.
                exception = SendBirdException.getSendBirdExceptionWithMessage(command.code, command.message)
            }

            if (command is WebSocketResponse) {
                val requestId = command.requestId
                if (!requestId.isNullOrEmpty()) {
                    // Removing the entry means a later response with the same id no longer finds
                    // this handler.
                    val ackHandler = acks.remove(requestId)
                    ackHandler?.cancelAckTimer()
                    if (ackHandler != null) {
                        ackHandler.cancelAckTimer()
                        responseHandler = ackHandler.responseHandler
                    }
                }
            }
        }

        // If no handler was given and no ack matched, the command is dropped.
        runOnSingleThreadPool { responseHandler?.invoke(command, exception) }
    }

    // Reports an ack timeout to the handler if no response arrives within a minute
    internal inner class AckHandler(val requestId: String, val responseHandler: (Command?, SendBirdException?) -> Unit) {
        /**
         * Each java.util.Timer runs its own background thread until it is cancelled.
         */
        val timer: Timer = Timer()

        init {
            // On timeout, a null command with a timeout exception goes through
            // handleReceivedCommand and route, so the handler runs on the executor like a normal
            // reply. The delay is 60 * 1000 = 60000 ms.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    timer.cancel()
                    acks.remove(requestId)
                    handleReceivedCommand(
                            null,
                            SendBirdException.getSendBirdExceptionWithMessage(SendBirdError.ERR_NO_RESPONSE_DUE_TO_TIMEOUT, "Ack Timeout. requestId: $requestId"),
                            responseHandler
                    )
                }
            }, 60 * 1000)
        }

        /**
         * A cancelled Timer cannot schedule again, so each AckHandler serves one request.
         */
        fun cancelAckTimer() {
            timer.cancel()
        }
    }

    /**
     * The listener is kept and called on every later open until it is replaced.
     */
    internal fun connectWebSocket(listener: (() -> Unit)?) {
        testWebSocketOpenListener = listener
        webSocketClient?.connect()
    }

    internal fun disconnectWebSocket() {
        webSocketClient?.disconnect()
    }

    private var testWebSocketOpenListener: (() -> Unit)? = null
    private val webSocketEventListener = object : WebSocketClient.WebSocketEventListener {
        override fun onOpened() {
            testWebSocketOpenListener?.invoke()
            // The open is announced to the rest of the client as a WebSocketConnectedCommand
            // through route.
            route(WebSocketConnectedCommand(), null, null)
        }

        override fun onClosed() {
        }

        override fun onCommandReceived(command: Command) {
            // Incoming frames take the same path as replies, including sequencing.
            handleReceivedCommand(command, null, null)
        }
    }
}
