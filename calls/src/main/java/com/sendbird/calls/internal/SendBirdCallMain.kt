/*
 * Runs one client session for an app id. Init builds a command sender, a WebSocket client, an API
 * client, a call manager and a room manager, and it tracks the authenticated user. Each public
 * method first checks its preconditions, such as a signed-in user, non-empty ids or a non-null
 * token. On failure it posts the error through SendBirdCall.runOnThreadOption; otherwise it sends
 * a request through commandSender or hands off to a manager. Push and webhook payloads are parsed
 * here and given to commandSender.onPushMessageReceived. Every init replaces all components and
 * the client id, so listeners must be carried over by the caller, as authenticate does when the
 * user changes.
 */
package com.sendbird.calls.internal

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.sendbird.calls.AuthenticateParams
import com.sendbird.calls.CallOptions
import com.sendbird.calls.DialParams
import com.sendbird.calls.DirectCall
import com.sendbird.calls.DirectCallLogListQuery
import com.sendbird.calls.Room
import com.sendbird.calls.RoomInvitation
import com.sendbird.calls.RoomListQuery
import com.sendbird.calls.RoomParams
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdError
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.User
import com.sendbird.calls.handler.AuthenticateHandler
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.handler.CustomItemsHandler
import com.sendbird.calls.handler.DialHandler
import com.sendbird.calls.handler.RecordingListener
import com.sendbird.calls.handler.RoomHandler
import com.sendbird.calls.handler.SendBirdCallListener
import com.sendbird.calls.internal.client.ApiClient
import com.sendbird.calls.internal.client.CommandRouter
import com.sendbird.calls.internal.client.CommandSender
import com.sendbird.calls.internal.client.EventDispatcher
import com.sendbird.calls.internal.client.EventReceiver
import com.sendbird.calls.internal.client.WebSocketClient
import com.sendbird.calls.internal.command.AuthenticateRequest
import com.sendbird.calls.internal.command.AuthenticateResponse
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.PushAckRequest
import com.sendbird.calls.internal.command.RegisterPushTokenRequest
import com.sendbird.calls.internal.command.UnregisterAllPushTokensRequest
import com.sendbird.calls.internal.command.UnregisterPushTokenRequest
import com.sendbird.calls.internal.command.UpdatePushTokenRequest
import com.sendbird.calls.internal.command.directcall.CancelPushCommand
import com.sendbird.calls.internal.command.directcall.DeleteCustomItemsRequest
import com.sendbird.calls.internal.command.directcall.UpdateCustomItemsRequest
import com.sendbird.calls.internal.directcall.CallManager
import com.sendbird.calls.internal.model.PushData
import com.sendbird.calls.internal.model.PushDeviceInfo
import com.sendbird.calls.internal.room.RoomManager
import com.sendbird.calls.internal.util.LogCollector
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.internal.util.PushTokenCachePrefManager
import com.sendbird.calls.shadow.com.google.gson.JsonObject
import com.sendbird.calls.shadow.com.google.gson.JsonParser
import java.util.UUID

/**
 * Serves as the UserContainer given to DirectCallLogListQuery, which exposes currentUser to it.
 */
internal class SendBirdCallMain(private val context: Context, private var appId: String) :
    UserContainer {
    /**
     * A new random UUID on every init. It is given to both the API and WebSocket clients and
     * compared against push payloads, so after a re-init, pushes addressed to the old id under
     * receiver_type "client" no longer match.
     */
    private lateinit var clientId: String
    internal lateinit var callManager: CallManager
        private set
    private lateinit var roomManager: RoomManager
    /**
     * Set only when authentication succeeds and cleared only by the deauthenticate thread. Null
     * means no user is signed in, which most request methods reject.
     */
    private var _currentUser: User? = null
    private lateinit var eventReceiver: EventReceiver
    /**
     * A CommandRouter unless the test constructor supplies another sender. The WebSocket and
     * API-only methods near the end cast to CommandRouter and throw ClassCastException for any
     * other type.
     */
    private lateinit var commandSender: CommandSender

    /**
     * Holds the last successfully registered push token with its type and device info.
     * Unregistering clears it; updatePushDeviceInfo and the push ack read it.
     */
    private lateinit var pushTokenCachePrefManager: PushTokenCachePrefManager

    // region log
    private lateinit var logCollector: LogCollector
    // endregion

    init {
        // The init block runs for both constructors, so the test constructor builds every
        // component twice, and the second set replaces the first.
        init(context, appId)
    }

    @VisibleForTesting
    constructor(context: Context, appId: String, commandSender: CommandSender) : this(context, appId) {
        // Rebuilds all components around the given sender, with a new client id.
        init(context, getApiHost(appId), getWsHost(appId), commandSender)
    }

    /**
     * Re-creates every component for the stored appId; authenticate calls it when a different user
     * signs in.
     */
    internal fun init() {
        init(context, appId)
    }

    internal fun init(context: Context, appId: String) {
        // The field is stored before hosts are built so that a later no-argument init() reuses
        // this app id.
        this.appId = appId
        init(context, getApiHost(appId), getWsHost(appId))
    }

    /**
     * Order matters. The client id must exist before both clients are built, and the event
     * receiver must exist before the router is wired to it. Each manager subscribes to the
     * dispatcher's events and registers as an alive delegate of the WebSocket client. A sender
     * that is not a CommandRouter is not wired to these clients.
     */
    private fun init(
        context: Context,
        apiHost: String,
        wsHost: String,
        commandSender: CommandSender = CommandRouter()
    ) {
        Logger.v("[SendBirdCallMain] init(context: $context, apiHost: $apiHost, wsHost: $wsHost, commandSender: $commandSender)")
        this.clientId = UUID.randomUUID().toString()
        val eventDispatcher = EventDispatcher()
        this.eventReceiver = EventReceiver(context, eventDispatcher)
        val client = WebSocketClient(wsHost, this.clientId)

        if (commandSender is CommandRouter) {
            commandSender.init(ApiClient(apiHost, this.clientId), client, this.eventReceiver)
        }

        this.commandSender = commandSender
        this.callManager = CallManager(context, this.commandSender).apply {
            eventDispatcher.listen(getEventListener())
            client.addAliveDelegate(this)
        }
        this.roomManager = RoomManager(context, this.commandSender).apply {
            eventDispatcher.listen(getEventListener())
            client.addAliveDelegate(this)
        }
        this.pushTokenCachePrefManager = PushTokenCachePrefManager(context)
        this@SendBirdCallMain.logCollector = LogCollector(this@SendBirdCallMain.commandSender)
    }

    /**
     * Forwards to callManager and logs the count on each read.
     */
    internal val ongoingCallCount: Int
        get() = callManager.getOngoingCallCount().also {
            Logger.v("[SendBirdMain] getOngoingCallCount() => $it")
        }

    internal val ongoingCalls: List<DirectCall>
        get() {
            Logger.v("[SendBirdMain] getOngoingCalls() ${callManager.getOngoingCalls().map { it.callId }}}")
            return callManager.getOngoingCalls()
        }

    internal val incomingCalls: List<DirectCall>
        get() {
            return callManager.getIncomingCalls().also {
                Logger.v("[SendBirdMain] getIncomingCalls() ${it.map { call -> call.callId }}}")
            }
        }

    /**
     * Read from callManager only; authenticate copies this map before a re-init.
     */
    internal val sendBirdCallListeners: Map<String, SendBirdCallListener>
        get() = callManager.getSendBirdCallListeners()

    override val currentUser: User?
        get() = _currentUser

    internal fun getCall(callId: String): DirectCall? {
        Logger.v("[SendBirdCallMain] getCall(callId: $callId)")
        return callManager.getCall(callId)
    }

    internal fun createRoom(params: RoomParams, handler: RoomHandler?) {
        Logger.v("[SendBirdCallMain] createRoom(params: $params)")
        roomManager.createRoom(params, handler)
    }

    internal fun getCachedRoomById(roomId: String): Room? {
        Logger.v("[SendBirdCallMain] getCachedRoomById(roomId: $roomId)")
        return roomManager.getCachedRoomById(roomId)
    }

    internal fun fetchRoomById(roomId: String, handler: RoomHandler?) {
        Logger.v("[SendBirdCallMain] fetchRoomById(roomId: $roomId)")
        roomManager.fetchRoomById(roomId, handler)
    }

    internal fun createRoomListQuery(params: RoomListQuery.Params): RoomListQuery {
        Logger.v("[SendBirdCallMain] createRoomListQuery(params: $params)")
        return RoomListQuery.createRoomListQuery(params, commandSender, roomManager)
    }

    internal fun getRoomInvitation(roomInvitationId: String): RoomInvitation? {
        return roomManager.getRoomInvitation(roomInvitationId)
    }

    /**
     * The appId argument goes only into the request. The hosts still come from the app id given at
     * init. Checks run in order: an empty appId or an empty user id each post an error naming the
     * missing field, and nothing is sent.
     */
    internal fun authenticate(appId: String, params: AuthenticateParams, handler: AuthenticateHandler?) {
        Logger.v("[SendBirdCallMain] authenticate(appId: $appId)")

        if (appId.isEmpty()) {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(null, SendBirdException.getSendBirdException("APP ID"))
            }
            return
        }

        if (params.userId.isEmpty()) {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(null, SendBirdException.getSendBirdException("User ID"))
            }
            return
        }

        // Built as a Runnable because it runs either at once or only after deauthentication
        // finishes.
        val sendingAuthenticateRequest = Runnable {
            val data = AuthenticateRequest(appId, params.userId, params.accessToken)
            commandSender.send(data) { response, e ->
                if (e != null || response !is AuthenticateResponse) {
                    SendBirdCall.runOnThreadOption(AuthenticateFailureAction(handler, e))
                    return@send
                }
                // Set before the success action is posted, because that action reads currentUser
                // when it runs. The session token is stored first, so the commands missed while
                // logged out can be retrieved with it.
                response.sessionToken?.let { commandSender.setSessionToken(it) }
                _currentUser = response.user
                // No handler is passed, so the outcome of fetching missed commands is not reported
                // to the caller.
                callManager.retrieveCommands(null)
                SendBirdCall.runOnThreadOption(AuthenticateSuccessAction(handler, this@SendBirdCallMain))
            }
        }

        // A snapshot, so the three cases below are judged on one value.
        val user = _currentUser

        // No user: send now. Same user id: report the existing user without contacting the server,
        // so the new accessToken is not checked. Different user id: tear down, re-init, then send.
        if (user == null) {
            sendingAuthenticateRequest.run()
        } else {
            if (params.userId != user.userId) {
                // init and the new request run only after the old calls are ended and the old
                // sender destroyed, so nothing from the previous user reaches the new components.
                // The app's listeners are copied first and re-added under the same keys, as
                // SendBirdCall.init does for another app id.
                deauthenticate(CompletionHandler {
                    val listeners = sendBirdCallListeners
                    val recordingListeners = callManager.getRecordingListeners()
                    init()
                    // addListener registers each one in both new managers, so the room manager
                    // receives the listeners that were read from the call manager.
                    for ((key, value) in listeners) {
                        addListener(key, value)
                    }
                    for ((key, value) in recordingListeners) {
                        addRecordingListener(key, value)
                    }
                    sendingAuthenticateRequest.run()
                })
            } else {
                // already authenticated
                SendBirdCall.runOnThreadOption {
                    handler?.onResult(currentUser, null)
                }
            }
        }
    }

    /**
     * Fails with USER_NOT_AUTHENTICATED when no user is signed in. Otherwise the handler receives
     * null after teardown.
     */
    internal fun deauthenticate(handler: CompletionHandler?) {
        if (_currentUser == null) {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(SendBirdException.getSendBirdException(SendBirdError.USER_NOT_AUTHENTICATED))
            }
            return
        }

        // Runs on a new thread, so the caller returns at once. Calls are ended before the sender
        // is destroyed. currentUser stays set until both steps finish, and only then is the
        // handler posted. The sender is not rebuilt here.
        Thread {
            callManager.endAllCalls()
            commandSender.destroy()
            _currentUser = null

            SendBirdCall.runOnThreadOption {
                handler?.onResult(null)
            }
        }.apply {
            priority = Thread.MAX_PRIORITY
        }.start()
    }

    /**
     * A null token fails with an error naming "Push Token" before the user check.
     */
    internal fun registerPushToken(pushToken: String?, unique: Boolean, type: PushTokenType, handler: CompletionHandler?) {
        if (pushToken == null) {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(SendBirdException.getSendBirdException("Push Token"))
            }
            return
        }

        // Created up front so the same device info sent to the server is the one cached on
        // success.
        val pushDeviceInfo = PushDeviceInfo()
        val user = _currentUser

        if (user == null) {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(SendBirdException.getSendBirdException(SendBirdError.USER_NOT_AUTHENTICATED))
            }
        } else {
            val data = RegisterPushTokenRequest(user.userId, pushToken, unique, pushDeviceInfo, type)
            // The cache is written only on success. The handler gets e in both cases, which is
            // null on success.
            commandSender.send(data) { _, e ->
                if (e == null) {
                    pushTokenCachePrefManager.putPushData(PushData(pushToken, type))
                    pushTokenCachePrefManager.putPushDeviceInfo(pushDeviceInfo)
                }
                SendBirdCall.runOnThreadOption {
                    handler?.onResult(e)
                }
            }
        }
    }

    /**
     * With a null token and a null handler, nothing is posted at all.
     */
    internal fun unregisterPushToken(pushToken: String?, type: PushTokenType, handler: CompletionHandler?) {
        if (pushToken == null) {
            handler?.run {
                SendBirdCall.runOnThreadOption(Runnable {
                    onResult(SendBirdException.getSendBirdException("Push Token"))
                })
            }
            return
        }

        val user = _currentUser

        if (user == null) {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(SendBirdException.getSendBirdException(SendBirdError.USER_NOT_AUTHENTICATED))
            }
        } else {
            val data = UnregisterPushTokenRequest(user.userId, pushToken, type)
            // On success the cached token and device info are removed, whether or not the
            // unregistered token is the cached one.
            commandSender.send(data) { _, e ->
                if (e == null) {
                    pushTokenCachePrefManager.removePushData()
                    pushTokenCachePrefManager.removePushDeviceInfo()
                }
                SendBirdCall.runOnThreadOption {
                    handler?.onResult(e)
                }
            }
        }
    }

    /**
     * Removes the cached push data on success, the same way a single unregister does.
     */
    internal fun unregisterAllPushTokens(type: PushTokenType, handler: CompletionHandler?) {
        val user = _currentUser

        if (user == null) {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(SendBirdException.getSendBirdException(SendBirdError.USER_NOT_AUTHENTICATED))
            }
        } else {
            val data = UnregisterAllPushTokensRequest(user.userId, type)
            commandSender.send(data) { _, e ->
                if (e == null) {
                    pushTokenCachePrefManager.removePushData()
                    pushTokenCachePrefManager.removePushDeviceInfo()
                }
                SendBirdCall.runOnThreadOption {
                    handler?.onResult(e)
                }
            }
        }
    }

    /**
     * Does nothing when no token is cached or no user is signed in. A failure is only logged and
     * the old device info stays cached; success replaces it.
     */
    fun updatePushDeviceInfo(pushDeviceInfo: PushDeviceInfo) {
        val savedPushData = pushTokenCachePrefManager.pushData
        if (savedPushData == null) {
            Logger.v("[SendBirdCallMain] no saved push data.")
            return
        }

        val user = _currentUser

        if (user != null) {
            // Reuses the cached token and its type, so only the device info changes.
            val data = UpdatePushTokenRequest(user.userId, savedPushData.pushToken, pushDeviceInfo, savedPushData.pushTokenType)
            commandSender.send(data) { _, e ->
                if (e != null) {
                    Logger.v("[SendBirdCallMain] failed to update push device info request.")
                } else {
                    pushTokenCachePrefManager.putPushDeviceInfo(pushDeviceInfo)
                }
            }
        }
    }

    /**
     * A null callOptions becomes a default CallOptions.
     */
    internal fun dial(calleeId: String, isVideoCall: Boolean, callOptions: CallOptions?, handler: DialHandler?): DirectCall? {
        val dialParams = DialParams(calleeId)
            .setVideoCall(isVideoCall)
            .setCallOptions(callOptions ?: CallOptions())

        return dial(dialParams, handler)
    }

    /**
     * Failures post an error to the handler and also return null at once. Checks run in order: not
     * signed in, then dialing one's own user id (MY_USER_ID_NOT_ALLOWED).
     */
    internal fun dial(params: DialParams, handler: DialHandler?): DirectCall? {
        val user = _currentUser

        if (user == null) {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(null, SendBirdException.getSendBirdException(SendBirdError.USER_NOT_AUTHENTICATED))
            }
            return null
        }

        if (params.calleeId == user.userId) {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(null, SendBirdException.getSendBirdException(SendBirdError.MY_USER_ID_NOT_ALLOWED))
            }
            return null
        }

        return callManager.dial(user, params, handler)
    }

    /**
     * An empty identifier is ignored silently. Otherwise the listener is stored under the same key
     * in both managers.
     */
    internal fun addListener(identifier: String, listener: SendBirdCallListener) {
        if (identifier.isNotEmpty()) {
            callManager.addSendBirdCallListener(identifier, listener)
            roomManager.addSendBirdCallListener(identifier, listener)
        }
    }

    /**
     * The value returned is the room manager's removed listener; the call manager's return value
     * is discarded.
     */
    internal fun removeListener(identifier: String): SendBirdCallListener? {
        return if (identifier.isEmpty()) {
            null
        } else {
            callManager.removeSendBirdCallListener(identifier)
            roomManager.removeSendBirdCallListener(identifier)
        }
    }

    internal fun removeAllListener() {
        callManager.removeAllSendBirdCallListeners()
        roomManager.removeAllSendBirdCallListeners()
    }

    /**
     * Recording listeners live only in the call manager, and there is no empty-key check here.
     */
    internal fun addRecordingListener(identifier: String, listener: RecordingListener) {
        callManager.addRecordingListener(identifier, listener)
    }

    internal fun removeRecordingListener(identifier: String): RecordingListener? {
        return callManager.removeRecordingListener(identifier)
    }

    internal fun removeAllRecordingListeners() {
        callManager.removeAllRecordingListeners()
    }

    /**
     * Returns false when the "sendbird_call" entry is absent or null, or when a command meant for
     * this client cannot be parsed. Missing string fields default to empty.
     */
    internal fun handleFirebaseMessageData(data: Map<String, Any?>): Boolean {
        val payload = data["sendbird_call"] as String?
            ?: return false

        try {
            JsonParser.parseString(payload).asJsonObject.let { jsonObject ->
                val sessionKeyJson = if (jsonObject.has("session_key")) jsonObject["session_key"]?.asJsonObject else null
                val command = if (jsonObject.has("command")) jsonObject["command"]?.asJsonObject else null
                val clientId = if (jsonObject.has("client_id")) jsonObject["client_id"].asString else ""
                val receiverType = if (jsonObject.has("receiver_type")) jsonObject["receiver_type"].asString else ""
                val pushTrackingId = if (jsonObject.has("push_tracking_id") && !jsonObject["push_tracking_id"].isJsonNull) jsonObject["push_tracking_id"].asString else ""
                // "user" always matches. "client" matches only this client id, and "sibling" only
                // a different one. Example: with this.clientId "a", {receiver_type: "sibling",
                // client_id: "a"} gives false, while client_id "b" gives true.
                val isMyCommand = when {
                    receiverType == "user" -> true
                    receiverType == "client" && this.clientId == clientId -> true
                    receiverType == "sibling" && this.clientId != clientId -> true
                    else -> false
                }

                // The ack is sent whenever there is a tracking id and a session key, even when the
                // command is for another receiver.
                if (pushTrackingId.isNotBlank() && sessionKeyJson != null) {
                    handlePushAckData(pushTrackingId, sessionKeyJson)
                }

                if (isMyCommand && command != null) {
                    val fcmCommand = CommandFactory.parsePushCommand(command)
                    if (fcmCommand == null) {
                        Logger.e("[SendBirdCallMain] failed to parse FCM command.")
                        return false
                    } else {
                        commandSender.onPushMessageReceived(fcmCommand)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    /**
     * A missing key field, or no cached push data, is sent as an empty string. The send has no
     * callback, so its result is ignored.
     */
    private fun handlePushAckData(pushTrackingId: String, sessionKeyJson: JsonObject) {
        val key = if (sessionKeyJson.has("key")) sessionKeyJson["key"].asString else ""
        val shortLivedToken = if (sessionKeyJson.has("vier_key")) sessionKeyJson["vier_key"].asString else ""
        val pushData = pushTokenCachePrefManager.pushData
        val pushToken = pushData?.pushToken ?: ""

        val message = PushAckRequest(pushTrackingId, pushToken, key, shortLivedToken)
        commandSender.send(message, null)
    }

    /**
     * Handled the same way as the other push format, with the same payload layout.
     */
    internal fun handleHmsMessageData(data: Map<String, Any?>): Boolean {
        return handleFirebaseMessageData(data)
    }

    /**
     * Expects a JSON object whose "sendbird_call" member holds the command. When that member is
     * absent, nothing is dispatched and the method returns true; a parse failure of the inner
     * command returns false.
     */
    internal fun handleWebhookCommand(command: String): Boolean {
        try {
            JsonParser.parseString(command).asJsonObject.let { jsonObject ->
                if (jsonObject.has("sendbird_call")) {
                    val commandObject = jsonObject["sendbird_call"].asJsonObject
                    val webhookCommand = CommandFactory.parsePushCommand(commandObject)
                    if (webhookCommand == null) {
                        Logger.e("[SendBirdCallMain] failed to parse webhook command.")
                        return false
                    } else {
                        commandSender.onPushMessageReceived(webhookCommand)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    /**
     * Null params become defaults; this instance is passed as the query's UserContainer.
     */
    internal fun createDirectCallLogListQuery(params: DirectCallLogListQuery.Params?): DirectCallLogListQuery {
        val listQueryParams = params ?: DirectCallLogListQuery.Params()
        return DirectCallLogListQuery.createDirectCallLogListQuery(commandSender, listQueryParams, this)
    }

    /**
     * A call known locally updates its own items. Otherwise a request is sent by callId. Any
     * non-null response goes to the success action with e, so an error reply still takes that
     * path, and only a null response takes the failure action.
     */
    internal fun updateCustomItems(callId: String, customItems: Map<String, String>, handler: CustomItemsHandler?) {
        val call = callManager.getCall(callId)
        if (call == null) {
            val command = UpdateCustomItemsRequest(callId, customItems)
            commandSender.send(command) { response, e ->
                if (response != null) {
                    SendBirdCall.runOnThreadOption(UpdateCustomItemsSuccessAction(handler, response, e))
                } else {
                    SendBirdCall.runOnThreadOption(UpdateCustomItemsFailureAction(handler))
                }
            }
        } else {
            call.updateCustomItems(customItems, handler)
        }
    }

    /**
     * Follows the same local-or-request split as updateCustomItems. customItemKeys may be null and
     * is passed through as is.
     */
    internal fun deleteCustomItems(callId: String, customItemKeys: Set<String>?, handler: CustomItemsHandler?) {
        val call = callManager.getCall(callId)
        if (call == null) {
            val command = DeleteCustomItemsRequest(callId, customItemKeys)
            commandSender.send(command) { response, e ->
                if (response != null) {
                    SendBirdCall.runOnThreadOption(DeleteCustomItemsSuccessAction(handler, response, e))
                } else {
                    SendBirdCall.runOnThreadOption(DeleteCustomItemsFailureAction(handler))
                }
            }
        } else {
            call.deleteCustomItems(customItemKeys, handler)
        }
    }

    internal fun deleteAllCustomItems(callId: String, handler: CustomItemsHandler?) {
        // Uses the deleteCustomItems path with a null key set.
        deleteCustomItems(callId, null, handler)
    }

    internal fun retrieveMissedDirectCalls(handler: CompletionHandler?) {
        // The same fetch that a successful authenticate triggers, but with a handler here.
        callManager.retrieveCommands(handler)
    }

    /**
     * The appId is embedded in the host name, and server is read at init time. Changing either one
     * takes effect only after another init. A host set in the system property HOST_PROPERTY
     * replaces both hosts.
     */
    private fun getApiHost(appId: String): String {
        // The override uses the plain http scheme instead of https and takes precedence over
        // server.
        hostOverride?.let { return "http://$it" }
        return when (server) {
            Server.DEV -> "https://api-$appId.calls-dev.sendbirdtest.com"
            Server.STAGING -> "https://api-$appId.calls-stg.sendbirdtest.com"
            else -> "https://api-$appId.calls.sendbird.com"
        }
    }

    /**
     * Mirrors getApiHost, with the ws/wss schemes and a "ws-" host prefix in place of "api-".
     */
    private fun getWsHost(appId: String): String {
        hostOverride?.let { return "ws://$it" }
        return when (server) {
            Server.DEV -> "wss://ws-$appId.calls-dev.sendbirdtest.com"
            Server.STAGING -> "wss://ws-$appId.calls-stg.sendbirdtest.com"
            else -> "wss://ws-$appId.calls.sendbird.com"
        }
    }

    /**
     * Requires commandSender to be a CommandRouter.
     */
    internal fun connectWebSocket(listener: () -> Unit) {
        (commandSender as CommandRouter).connectWebSocket(listener)
    }

    internal fun disconnectWebSocket() {
        (commandSender as CommandRouter).disconnectWebSocket()
    }

    internal fun setApiOnlyMode(enable: Boolean) {
        (commandSender as CommandRouter).setApiOnlyMode(enable)
    }

    internal fun clearAllCalls() {
        callManager.clearAllCalls()
    }

    /**
     * Dispatches straight to the event receiver, bypassing commandSender, so the managers handle
     * it as an incoming event.
     */
    internal fun simulateReceivingCancelPushCommand(command: CancelPushCommand) {
        eventReceiver.dispatch(command)
    }

    internal fun getSoundManager(): SoundManager = callManager.getSoundManager()

    /**
     * PRODUCTION is not matched by name in getApiHost and getWsHost; it takes their else branch.
     */
    enum class Server {
        DEV, STAGING, PRODUCTION
    }

    companion object {
        /**
         * Read only when hosts are built during init.
         */
        internal var server: Server = Server.PRODUCTION

        /**
         * System property naming the host (and port) of the server to use instead of the ones
         * built from the app id, e.g. "127.0.0.1:8080": REST then goes to http://<host> and the
         * WebSocket to ws://<host>, with the same paths. Read at init, so set it before init.
         */
        const val HOST_PROPERTY = "sendbird.calls.host"

        /**
         * Read afresh on each access; a blank value counts as unset.
         */
        private val hostOverride: String?
            get() = System.getProperty(HOST_PROPERTY)?.takeIf { it.isNotBlank() }
    }
}
