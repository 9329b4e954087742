package com.sendbird.calls

import android.content.Context
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import com.sendbird.calls.handler.AuthenticateHandler
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.handler.CustomItemsHandler
import com.sendbird.calls.handler.DialHandler
import com.sendbird.calls.handler.RecordingListener
import com.sendbird.calls.handler.RoomHandler
import com.sendbird.calls.handler.SendBirdCallListener
import com.sendbird.calls.internal.PushTokenType
import com.sendbird.calls.internal.SendBirdCallMain
import com.sendbird.calls.internal.util.Logger
import java.util.concurrent.ConcurrentHashMap

/**
 * SendBirdCall is the main singleton object
 * that user can start to use by calling SendBirdCall.init().
 */
object SendBirdCall {

    const val VERSION = "1.6.0-beta"

    val sdkVersion: String
        /**
         * Exposes VERSION through a static getter for Java callers.
         */
        @JvmStatic get() = VERSION

    /**
     * These match the cases in setLoggerLevel; a larger value prints more. For example,
     * LOGGER_WARNING (2) prints warnings and errors but not info.
     */
    const val LOGGER_NONE = 0
    const val LOGGER_ERROR = 1
    const val LOGGER_WARNING = 2
    const val LOGGER_INFO = 3

    enum class SoundType {
        DIALING,
        RINGING,
        RECONNECTING,
        RECONNECTED
    }

    object Options {
        enum class ThreadOption {
            UI_THREAD, HANDLER
        }
        /**
         * By default, callbacks are delivered on the main thread.
         */
        var threadOption: ThreadOption = ThreadOption.UI_THREAD
        var handlerForThreadOption: Handler? = null

        @JvmStatic
        var ringingTimeoutSec: Int = 60
        @JvmStatic
        var callConnectionTimeoutSec: Int = 60

        /**
         * A concurrent map, so sounds can be added and removed from different threads without
         * external locking.
         */
        @JvmStatic
        var soundResIdMap = ConcurrentHashMap<SoundType, Int>()
        @JvmStatic
        var dialingSoundOnWhenSilentOrVibrateMode = false

        @JvmStatic
        var preferredAudioSource: Int = MediaRecorder.AudioSource.VOICE_COMMUNICATION
            set(value) {
                Logger.i("[SendBirdCall] setPreferredAudioSource(value: $value)")

                // Only these MediaRecorder sources are accepted. Any other value is logged as a
                // warning and the previous source is kept.
                when (value) {
                    MediaRecorder.AudioSource.DEFAULT,
                    MediaRecorder.AudioSource.MIC,
                    MediaRecorder.AudioSource.CAMCORDER,
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    MediaRecorder.AudioSource.VOICE_CALL,
                    MediaRecorder.AudioSource.VOICE_DOWNLINK,
                    MediaRecorder.AudioSource.VOICE_UPLINK,
                    MediaRecorder.AudioSource.REMOTE_SUBMIX,
                    MediaRecorder.AudioSource.UNPROCESSED-> field = value

                    else -> Logger.w("[SendBirdCall] setPreferredAudioSource(audioSource: $value) failed due to an invalid parameter.")
                }
            }

        @JvmStatic
        fun setThreadOption(threadOption: ThreadOption, handler: Handler) {
            Logger.i("[SendBirdCall] setThreadOption(threadOption: $threadOption, handler: $handler)")

            // The handler is stored only for HANDLER. Switching to UI_THREAD keeps any earlier
            // handler, and it is ignored until HANDLER is chosen again.
            this.threadOption = threadOption
            if (threadOption == ThreadOption.HANDLER) {
                this.handlerForThreadOption = handler
            }
        }

        @JvmStatic
        fun setRingingTimeout(timeout: Int) {
            Logger.i("[SendBirdCall] setRingingTimeout(timeout: $timeout)")

            // Zero or negative values are ignored and the previous timeout stays, so it never
            // drops below 1 through this method. For example, setRingingTimeout(0) keeps 60.
            if (timeout > 0) {
                ringingTimeoutSec = timeout
            }
        }

        @JvmStatic
        fun setCallConnectionTimeout(timeout: Int) {
            Logger.i("[SendBirdCall] setCallConnectionTimeout(timeout: $timeout)")

            // As with the ringing timeout, a non-positive value leaves the current timeout
            // unchanged.
            if (timeout > 0) {
                callConnectionTimeoutSec = timeout
            }
        }

        @JvmStatic
        fun addDirectCallSound(soundType: SoundType, resId: Int) {
            Logger.i("[SendBirdCall] addDirectCallSound(soundType: $soundType, resId: $resId)")
            // Each sound type holds one resource; a later call replaces the earlier ID.
            soundResIdMap[soundType] = resId
        }

        @JvmStatic
        fun removeDirectCallSound(soundType: SoundType) {
            Logger.i("[SendBirdCall] removeDirectCallSound(soundType: $soundType)")
            // Removing a type with no sound set has no effect.
            soundResIdMap.remove(soundType)
        }

        @JvmStatic
        fun setDirectCallDialingSoundOnWhenSilentOrVibrateMode(enabled: Boolean) {
            Logger.i("[SendBirdCall] setDirectCallDialingSoundOnWhenSilentOrVibrateMode(enabled: $enabled)")
            dialingSoundOnWhenSilentOrVibrateMode = enabled
        }
    }

    @JvmStatic
    internal fun runOnThreadOption(runnable: () -> Unit) {
        // Callbacks always go through a post and never run inline, even when already on the target
        // thread.
        when (Options.threadOption) {
            Options.ThreadOption.HANDLER -> {
                // With HANDLER selected and no handler stored, `?.` skips the post and the
                // runnable does not run.
                Options.handlerForThreadOption?.post { runnable.invoke() }
            }
            Options.ThreadOption.UI_THREAD -> {
                runOnUIThread(runnable)
            }
        }
    }

    @JvmStatic
    internal fun runOnThreadOption(runnable: Runnable) = runOnThreadOption { runnable.run() }

    private val uiThreadHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    internal fun runOnUIThread(runnable: () -> Unit) {
        // The main-thread handler always queues, so the runnable runs on a later loop pass even
        // when posted from the main thread.
        uiThreadHandler.post { runnable.invoke() }
    }

    private var _instance: SendBirdCallMain? = null

    @JvmStatic
    var applicationId: String = ""
        private set

    /**
     * Every public call goes through this getter, so before init() it throws initRuntimeException
     * instead of returning null. The `?.` at call sites does not turn a missing init into a silent
     * no-op. It is synchronized on the same object as init(), so a read waits for an init()
     * already in progress.
     */
    internal val instance: SendBirdCallMain?
        @Synchronized
        get() {
            return _instance ?: let {
                Logger.e("[SendBirdCall] SendBirdCall instance hasn't been initialized. Try init().")
                throw SendBirdException.initRuntimeException
            }
        }

    /**
     * Sets the level of logs that are printed.
     *
     * @param   level    One of [.LOGGER_INFO], [.LOGGER_WARNING], [.LOGGER_ERROR], [.LOGGER_NONE].
     */
    @JvmStatic
    fun setLoggerLevel(level: Int) {
        Logger.i("[SendBirdCall] setLoggerLevel(level: $level)")

        // Values outside 0..3 match no case and leave the current log level unchanged.
        when (level) {
            LOGGER_INFO -> {
                Logger.level = Logger.LogLevel.INFO
            }
            LOGGER_WARNING -> {
                Logger.level = Logger.LogLevel.WARNING
            }
            LOGGER_ERROR -> {
                Logger.level = Logger.LogLevel.ERROR
            }
            LOGGER_NONE -> {
                Logger.level = Logger.LogLevel.NONE
            }
        }
    }

    /**
     * Initializes the SendBirdCall singleton obejct.
     * After init(), user can authenticate by calling authenticate().
     *
     * @param   context          The application context.
     * *
     * @param   appId            The Sendbird application ID which user can get from their dashboard. Required.
     * *
     * @return  If the SDK has been initialized successfully, `true`. If the app ID is empty, `false`.
     */
    @JvmStatic
    @Synchronized
    fun init(context: Context, appId: String): Boolean {
        Logger.i("[SendBirdCall] init(appId: $appId)")

        // An empty ID fails before any state is touched, so an existing instance and applicationId
        // are left as they were.
        if (appId.isEmpty()) {
            Logger.e("[SendBirdCall] init() failed.")
            return false
        }

        Logger.v("[SendBirdCall] init() _instance: $_instance, applicationId: ${applicationId}, appId: $appId")

        // The first successful init() sets applicationId and creates the instance together.
        // Nothing in this object ever sets _instance back to null.
        if (_instance == null) {
            applicationId = appId
            _instance = SendBirdCallMain(context, appId)
        }

        // Re-initializing with a different app ID reuses the existing SendBirdCallMain. The
        // current user is logged out and the main object is re-initialized for the new ID. Calling
        // init() again with the same ID changes nothing and still returns true.
        if (applicationId != appId) {
            _instance?.let {
                // Listeners are copied before deauthenticate() and init() run, then re-added under
                // the same keys afterwards. Registrations made under the old app ID therefore
                // carry over to the new one.
                val listeners = it.sendBirdCallListeners
                // applicationId is updated before the re-init, so authenticate() calls made
                // afterwards send the new ID.
                applicationId = appId
                // No completion handler is passed; the re-init continues without waiting for a
                // logout result.
                it.deauthenticate(null)
                it.init(context, appId)
                for ((key, value) in listeners) {
                    it.addListener(key, value)
                }
            }
        }
        return true
    }

    /**
     * Logs in to SendBird server. Must call this function before making/answering calls.
     *
     * @param   params            The [AuthenticateParams] with user Id and access token.
     * *
     * @param   handler           The [AuthenticateHandler] to handle the result of authenticate.
     */
    @JvmStatic
    fun authenticate(params: AuthenticateParams, handler: AuthenticateHandler?) {
        Logger.i("[SendBirdCall] authenticate(userId: ${params.userId})")
        // The app ID stored by init() is sent with the params, so init() must run first.
        instance?.authenticate(applicationId, params, handler)
    }

    /**
     * Deregisters a push token, deauthenticating users from receiving push noti.
     *
     * @param pushToken Deprecated parameter, can be null
     * *
     * @param handler The [CompletionHandler] to notify the result of execution.
     */
    @Deprecated("As of 1.1.0, replaced by {@link #deauthenticate(CompletionHandler)}.")
    @JvmStatic
    fun deauthenticate(pushToken: String?, handler: CompletionHandler?) {
        Logger.w("[SendBirdCall][@Deprecated] deauthenticate() with pushToken")
        instance?.deauthenticate(handler)
    }

    /**
     * Logs out of Sendbird server. After deauthentication, the current user cannot receive any more events from authenticated client.
     *
     * @param handler The [CompletionHandler] has parameter SendBirdException whether the request was successful or not.
     */
    @JvmStatic
    fun deauthenticate(handler: CompletionHandler?) {
        Logger.i("[SendBirdCall] deauthenticate()")
        instance?.deauthenticate(handler)
    }

    /**
     * Returns the current user.
     *
     * @return  The current user.
     */
    @JvmStatic
    val currentUser: User? get() {
        Logger.i("[SendBirdCall] getCurrentUser()")
        return instance?.currentUser
    }

    /**
     * Registers a push token, thereby authenticating users to receive an event via push notification.
     *
     * @param pushToken A push token.
     * *
     * @param unique Whether the push token should be registered uniquely.
     * *
     * @param handler The [CompletionHandler] to notify the result of execution.
     */
    @JvmStatic
    fun registerPushToken(pushToken: String, unique: Boolean, handler: CompletionHandler?) {
        Logger.i("[SendBirdCall] registerPushToken(pushToken: $pushToken, unique: $unique)")
        instance?.registerPushToken(pushToken, unique, PushTokenType.FCM_VOIP, handler)
    }

    /**
     * Deregisters a specific push token, thereby deauthenticating users from receiving push noti.
     *
     * @param pushToken A push token to deregister.
     * *
     * @param handler The [CompletionHandler] to notify the result of execution.
     */
    @JvmStatic
    fun unregisterPushToken(pushToken: String, handler: CompletionHandler?) {
        Logger.i("[SendBirdCall] unregisterPushToken(pushToken: $pushToken)")
        instance?.unregisterPushToken(pushToken, PushTokenType.FCM_VOIP, handler)
    }

    /**
     * Deregisters all push tokens of this device.
     *
     * @param handler The [CompletionHandler] to notify the result of execution.
     */
    @JvmStatic
    fun unregisterAllPushTokens(handler: CompletionHandler?) {
        Logger.i("[SendBirdCall] unregisterAllPushTokens()")
        instance?.unregisterAllPushTokens(PushTokenType.FCM_VOIP, handler)
    }

    /**
     * Adds an instance of [SendBirdCallListener] identified by a key.
     * The identifier shouldn't be empty or null.
     *
     * @param identifier The string to identify an instance of [SendBirdCallListener].
     * *
     * @see SendBirdCall.removeListener
     */
    @JvmStatic
    fun addListener(identifier: String, listener: SendBirdCallListener) {
        Logger.i("[SendBirdCall] addListener($identifier)")
        instance?.addListener(identifier, listener)
    }

    /**
     * Removes and returns the previous instance of [SendBirdCallListener] registered to a specific key.
     *
     * @param identifier The identifier string to be removed.
     * *
     * @return The previous handler which is removed.
     * *
     * @see SendBirdCall.addListener
     */
    @JvmStatic
    fun removeListener(identifier: String): SendBirdCallListener? {
        Logger.i("[SendBirdCall] removeListener($identifier)")
        return instance?.removeListener(identifier)
    }

    /**
     * Removes all the registered event listeners.
     *
     * @see SendBirdCall.addListener
     * @see SendBirdCall.removeListener
     */
    @JvmStatic
    fun removeAllListeners() {
        Logger.i("[SendBirdCall] removeAllListeners()")
        instance?.removeAllListener()
    }

    /**
     * Adds an instance of RecordingListener with a key.
     * The identifier shouldn't be empty or null.
     *
     * @param identifier The string to identify an instance of [RecordingListener].
     * *
     * @param listener An instance of RecordingListener.
     * *
     * @see SendBirdCall.removeRecordingListener
     * @see SendBirdCall.removeAllRecordingListeners
     */
    @JvmStatic
    fun addRecordingListener(identifier: String, listener: RecordingListener) {
        Logger.i("[SendBirdCall] addRecordingListener($identifier")
        instance?.addRecordingListener(identifier, listener)
    }

    /**
     * Removes an instance of RecordingListener, which previously registered to a specific key.
     *
     * @param identifier The identifier string to be removed.
     * *
     * @return The instance of [RecordingListener] which is removed.
     * *
     * @see SendBirdCall.addRecordingListener
     * @see SendBirdCall.removeAllRecordingListeners
     */
    @JvmStatic
    fun removeRecordingListener(identifier: String): RecordingListener? {
        Logger.i("[SendBirdCall] removeRecordingListener($identifier)")
        return instance?.removeRecordingListener(identifier)
    }

    /**
     * Removes all instances of RecordingListener.
     *
     * @see SendBirdCall.addRecordingListener
     * @see SendBirdCall.removeRecordingListener
     */
    @JvmStatic
    fun removeAllRecordingListeners() {
        Logger.i("[SendBirdCall] removeAllRecordingListeners()")
        instance?.removeAllRecordingListeners()
    }

    /**
     * Initiates a 1:1 call to the callee who has registered [SendBirdCallListener] by [SendBirdCall.addListener].
     *
     * @param params The [DialParams] to be used to make a call.
     * *
     * @param handler The [DialHandler] to notify the result of execution.
     * *
     * @return The [DirectCall] instance, or null on error.
     */
    @JvmStatic
    fun dial(params: DialParams, handler: DialHandler?): DirectCall? {
        Logger.i("[SendBirdCall] dial()")
        return instance?.dial(params, handler)
    }

    /**
     * Forwards data received from Firebase Cloud Messaging and handles it internally.
     *
     * @param data The data from the `FirebaseMessagingService.onMessageReceived(RemoteMessage)` event.
     * *
     * @return A Boolean value representing whether the call event is handled or not.
     */
    @JvmStatic
    fun handleFirebaseMessageData(data: Map<String, String>): Boolean {
        Logger.i("[SendBirdCall] handleFirebaseMessageData()")
        // The false fallback applies only to a false result from the main object. Before init(),
        // the instance getter throws first.
        return instance?.handleFirebaseMessageData(data) ?: false
    }

    /**
     * Forwards a payload received from webhook notifications and handles it internally.
     *
     * @param payload The payload received from your webhook server.
     * *
     * @return A Boolean value representing whether the call event is handled or not.
     */
    @JvmStatic
    fun handleWebhookCommand(payload: String): Boolean {
        Logger.i("[SendBirdCall] handleWebhookCommand()")
        // Before init(), this throws through the instance getter rather than returning false.
        return instance?.handleWebhookCommand(payload) ?: false
    }

    /**
     * Returns a [DirectCall] with the associated call ID.
     *
     * @param callId The call ID.
     * *
     * @return The [DirectCall] instance
     */
    @JvmStatic
    fun getCall(callId: String): DirectCall? {
        Logger.i("[SendBirdCall] getCall(callId: $callId)")
        return instance?.getCall(callId)
    }

    /**
     * Creates a [DirectCallLogListQuery] instance for retrieving a list of current user's [DirectCallLog] instances under criteria.
     *
     * @param params The [DirectCallLogListQuery.Params] with specific criteria set for the query.
     * *
     * @return The [DirectCallLogListQuery] instance.
     */
    @JvmStatic
    fun createDirectCallLogListQuery(params: DirectCallLogListQuery.Params): DirectCallLogListQuery {
        Logger.i("[SendBirdCall] createDirectCallLogListQuery()")
        // The explicit throw here matches the getter's behavior: an uninitialized SDK raises
        // initRuntimeException.
        return instance?.createDirectCallLogListQuery(params) ?: throw (SendBirdException.initRuntimeException)
    }

    /**
     * Updates and adds custom items to a specific call log to a dashboard.
     *
     * @param callId The call ID.
     * *
     * @param customItems The key-value pair dictionary of custom data to a call log.
     * *
     * @param handler The [CustomItemsHandler] to be executed once the request has finished.
     */
    @JvmStatic
    fun updateCustomItems(callId: String, customItems: Map<String, String>, handler: CustomItemsHandler?) {
        Logger.i("[SendBirdCall] updateCustomItems(callId: $callId, customItems: $customItems, handler: $handler)")
        instance?.updateCustomItems(callId, customItems, handler)
    }

    /**
     * Deletes custom items with the keys from a specific call log to a dashboard.
     *
     * @param callId The call ID.
     * *
     * @param customItemKeys The set of keys to be removed from the custom items dictionary.
     * *
     * @param handler The [CustomItemsHandler] to be executed once the request has finished.
     */
    @JvmStatic
    fun deleteCustomItems(callId: String, customItemKeys: Set<String>, handler: CustomItemsHandler?) {
        Logger.i("[SendBirdCall] deleteCustomItems(callId: $callId, customItemKeys: $customItemKeys, handler: $handler)")
        instance?.deleteCustomItems(callId, customItemKeys, handler)
    }

    /**
     * Deletes all custom items from a specific call log to a dashboard.
     *
     * @param callId The call ID.
     * *
     * @param handler The [CustomItemsHandler] to be executed once the request has finished.
     */
    @JvmStatic
    fun deleteAllCustomItems(callId: String, handler: CustomItemsHandler?) {
        Logger.i("[SendBirdCall] deleteAllCustomItems(callId: $callId, handler: $handler)")
        instance?.deleteAllCustomItems(callId, handler)
    }

    /**
     * Returns the count of [DirectCall] instances actively in an ongoing call or reconnecting state at the moment.
     *
     * @return The count of calls.
     */
    @JvmStatic
    val ongoingCallCount: Int get() {
        Logger.i("[SendBirdCall] getOngoingCallCount()")
        // Before init(), the getter throws, so 0 is returned only when the main object reports no
        // ongoing calls.
        return instance?.ongoingCallCount ?: 0
    }

    /** For Room. */
    @JvmStatic
    fun createRoom(params: RoomParams, handler: RoomHandler?) {
        Logger.i("[SendBirdCall] createRoom(params: $params)")
        instance?.createRoom(params, handler)
    }

    @JvmStatic
    fun getCachedRoom(roomId: String): Room? {
        Logger.i("[SendBirdCall] getCachedRoom(roomId: $roomId)")
        return instance?.getCachedRoomById(roomId)
    }

    @JvmStatic
    fun fetchRoomById(roomId: String, handler: RoomHandler?) {
        Logger.i("[SendBirdCall] fetchRoomById(roomId: $roomId)")
        instance?.fetchRoomById(roomId, handler)
    }

    @JvmStatic
    fun createRoomListQuery(params: RoomListQuery.Params): RoomListQuery {
        Logger.i("[SendBirdCall] createRoomListQuery()")
        return instance?.createRoomListQuery(params) ?: throw (SendBirdException.initRuntimeException)
    }

    @JvmStatic
    fun getRoomInvitation(roomInvitationId: String): RoomInvitation? {
        Logger.i("[SendBirdCall] getRoomInvitation(roomInvitationId: $roomInvitationId)")
        return instance?.getRoomInvitation(roomInvitationId)
    }

    internal fun clearAllCalls() {
        instance?.clearAllCalls()
    }
}
