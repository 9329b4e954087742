/*
 * Keeps track of this client's direct calls and routes incoming server commands to them. A dialed
 * call is held in tempCallMap under a random UUID until its dial acknowledgement returns a call
 * with a server id. It then moves to callMap. Incoming dial pushes, and cancel pushes for unknown
 * calls, create entries in callMap directly. eventListener sends each command to the matching call
 * by id. A single callInternalListener is attached to every created call; it passes ringing and
 * recording results to the registered listeners and holds or ends other calls when one becomes
 * active.
 */
package com.sendbird.calls.internal.directcall

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.sendbird.calls.AudioDevice
import com.sendbird.calls.DialParams
import com.sendbird.calls.DirectCall
import com.sendbird.calls.DirectCallImpl
import com.sendbird.calls.DirectCallUserRole
import com.sendbird.calls.RecordingOptions
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.User
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.handler.DialHandler
import com.sendbird.calls.handler.RecordingListener
import com.sendbird.calls.handler.SendBirdCallListener
import com.sendbird.calls.internal.DirectCallInternal
import com.sendbird.calls.internal.SoundManager
import com.sendbird.calls.internal.client.CommandSender
import com.sendbird.calls.internal.client.WebSocketClient
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.DirectCallPushCommand
import com.sendbird.calls.internal.command.DirectCallSnapshotCommand
import com.sendbird.calls.internal.command.UploadLogsPushCommand
import com.sendbird.calls.internal.command.WebSocketConnectedCommand
import com.sendbird.calls.internal.command.directcall.CancelPushCommand
import com.sendbird.calls.internal.command.directcall.DialPushCommand
import com.sendbird.calls.internal.command.directcall.OtherDeviceDeclinedPushCommand
import com.sendbird.calls.internal.model.DeliveryInfo
import com.sendbird.calls.internal.util.Logger
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * As the WebSocket client's AliveDelegate, it reports alive while at least one call in either map
 * is ongoing.
 */
internal class CallManager(private val context: Context, private val commandSender: CommandSender) : WebSocketClient.AliveDelegate {

    /**
     * Keyed by server call id. putCall returns early for a null id, so every entry here has an id.
     */
    private val callMap: MutableMap<String, DirectCallInternal> = ConcurrentHashMap()
    // Dialed calls that have not received a call id from the server yet
    private val tempCallMap: MutableMap<String, DirectCallInternal> = ConcurrentHashMap()

    /**
     * Keyed by a caller-chosen identifier. Adding a second listener under the same identifier
     * replaces the first.
     */
    private val sendBirdCallListeners: MutableMap<String, SendBirdCallListener> = ConcurrentHashMap()
    private val recordingListeners: MutableMap<String, RecordingListener> = ConcurrentHashMap()

    /**
     * Both intervals are passed to each call when it is created. A later setStatsInterval
     * therefore only affects calls created after it.
     */
    private val callSummaryMeasureInterval = 1
    private var statsInterval = 3

    init {
        Logger.v("[CallManager] CallManager()")
    }

    /**
     * Reads both maps, so a dialed call still waiting for its id counts as ongoing.
     */
    private val ongoingCalls: List<DirectCallInternal>
        get() = (callMap.values + tempCallMap.values).filter { it.isOngoing }

    private val soundManager = SoundManager(context)
    private val ongoingCallCount: Int
        get() = (callMap.values + tempCallMap.values).count { it.isOngoing }

    /**
     * A call counts as incoming when it is ongoing, this side is the callee, and startedAt is
     * still 0.
     */
    private val incomingCalls: List<DirectCallInternal>
        get() = (callMap.values + tempCallMap.values).filter {
            it.isOngoing && it.startedAt == 0L && it.myRole == DirectCallUserRole.CALLEE
        }

    private val eventListener: (command: Command) -> Unit = { command ->
        when (command) {
            is DialPushCommand -> {
                Logger.v("[CallManager] onEvent(command: DialPushCommand)")
                onDialReceived(command)
            }
            is DirectCallPushCommand -> {
                val callId = command.callId
                val call = getCall(callId)
                // A cancel for an unknown id still creates a call record so the cancellation can
                // be handled. Any other command for an unknown id is dropped by the safe call.
                if (call == null && command is CancelPushCommand) {
                    Logger.v("[CallManager] onEvent(command: CancelPushCommand, callId: $callId)")
                    onCancelReceivedWithoutCall(command)
                } else {
                    Logger.v("[CallManager] onEvent(command: ${command::class.java.simpleName}, callId: $callId)")
                    call?.onEvent(command)
                }
            }
            is DirectCallSnapshotCommand -> {
                val callId = command.callId
                getCall(callId)?.onSnapshotReceived(command.snapshot)
            }
            is WebSocketConnectedCommand -> {
                Logger.v("[CallManager] ${command::class.java.simpleName} received.")
                // After each (re)connect, asks the server for pending commands for the ongoing
                // calls in callMap.
                retrieveCommands(null)
            }
            is OtherDeviceDeclinedPushCommand -> {
                val callId = command.callId
                getCall(callId)?.onEvent(command)
            }
            is UploadLogsPushCommand -> {
                Logger.sendLogsToServer(command.logLevel)
            }
        }

    }

    /**
     * Looks only in callMap, so dialed calls still in tempCallMap are never found here. A null id
     * returns null.
     */
    internal fun getCall(callId: String?): DirectCallInternal? {
        if (callId != null) {
            // apply returns the looked-up value unchanged, null included, after logging whether it
            // was found.
            return callMap[callId].apply {
                Logger.v("[CallManager] getCall(callId: $callId) => ${this != null}")
            }
        }
        return null
    }

    internal fun addSendBirdCallListener(identifier: String, listener: SendBirdCallListener) {
        Logger.v("[CallManager] addListener(identifier: $identifier)")
        sendBirdCallListeners[identifier] = listener
    }

    internal fun removeSendBirdCallListener(identifier: String): SendBirdCallListener? {
        Logger.v("[CallManager] removeListener(identifier: $identifier)")
        return sendBirdCallListeners.remove(identifier)
    }

    internal fun removeAllSendBirdCallListeners() {
        Logger.v("[CallManager] removeAllListeners()")
        // ConcurrentHashMap's key view tolerates removal during iteration, so each key is removed
        // without a concurrent-modification error.
        sendBirdCallListeners.keys.forEach { removeSendBirdCallListener(it) }
    }

    internal fun addRecordingListener(identifier: String, listener: RecordingListener) {
        Logger.v("[CallManager] addRecordingListener($identifier, $listener)")
        recordingListeners[identifier] = listener
    }

    internal fun removeRecordingListener(identifier: String): RecordingListener? {
        Logger.v("[CallManager] removeRecordingListener($identifier)")
        return recordingListeners.remove(identifier)
    }

    internal fun removeAllRecordingListeners() {
        recordingListeners.clear()
    }

    internal fun dial(currentUser: User, params: DialParams, handler: DialHandler?): DirectCallInternal {
        Logger.v("[CallManager] dial(calleeId: ${params.calleeId})")
        // The call is created without an id and parked in tempCallMap. This way ongoingCalls and
        // isAlive include it before the server answers.
        val directCall = createDirectCall()
        val tempCallId = UUID.randomUUID().toString()
        putTempCall(tempCallId, directCall)
        directCall.dial(currentUser, params) { call, e ->
            Logger.i("[CallManager] onDialAckReceived(e: $e)")
            // Removed on both success and failure, so tempCallMap only holds calls still awaiting
            // acknowledgement.
            removeTempCall(tempCallId)
            // Success is decided by the callback delivering a DirectCallInternal. Only then is it
            // stored under its server id.
            if (call is DirectCallInternal) {
                putCall(call)
                SendBirdCall.runOnThreadOption {
                    handler?.onResult(call, null)
                }
            } else {
                SendBirdCall.runOnThreadOption {
                    handler?.onResult(null, e)
                }
            }
        }
        // Returns the new call at once, before the acknowledgement arrives; the handler reports
        // the result later.
        return directCall
    }

    internal fun retrieveCommands(handler: CompletionHandler?) {
        // mapNotNull drops ongoing calls that have no id.
        val ongoingCallIds = callMap.values.filter { it.isOngoing }.mapNotNull { it.callId }
        commandSender.retrieveCommands(ongoingCallIds, handler)
    }

    /**
     * Blocks the caller for up to 10 seconds until every ongoing call confirms its end. Example:
     * with three calls, two ongoing, the latch starts at 3, drops to 2 at once for the idle call,
     * and waits for two endListener callbacks. callMap is cleared first, so later lookups by id
     * miss these calls. tempCallMap is left as is, and the await result after a timeout is not
     * checked.
     */
    internal fun endAllCalls() {
        Logger.v("[CallManager] endAllCalls() calls = ${callMap.size}")
        val calls = ArrayList(callMap.values)
        val lock = CountDownLatch(calls.size)
        callMap.clear()
        calls.forEach { call ->
            if (call.isOngoing) {
                call.endListener = { lock.countDown() }
                call.end()
            } else {
                lock.countDown()
            }
        }
        try {
            lock.await(10, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    override fun isAlive(): Boolean {
        return ongoingCallCount > 0
    }

    private fun putCall(call: DirectCallInternal) {
        Logger.v("[CallManager] putCall(callId: ${call.callId})")
        // The elvis return skips storing a call that has no id.
        callMap[call.callId ?: return] = call
    }

    private fun removeCall(call: DirectCallInternal) {
        Logger.v("[CallManager] removeCall(callId: ${call.callId})")
        callMap.remove(call.callId ?: return)
    }

    private fun putTempCall(tempCallId: String, call: DirectCallInternal) {
        Logger.v("[CallManager] putTempCall(tempCallId: $tempCallId)")
        // Only calls without an id are parked. A call that already has one is not stored by this
        // method.
        if (call.callId == null) {
            tempCallMap[tempCallId] = call
        }
    }

    private fun removeTempCall(tempCallId: String) {
        Logger.v("[CallManager] removeTempCall(tempCallId: $tempCallId)")
        tempCallMap.remove(tempCallId)
    }

    private fun onDialReceived(command: DialPushCommand) {
        Logger.v("[CallManager] onDialReceived(callId: ${command.callId})")
        val callId = command.callId
        // A repeated dial push for an id already in callMap is ignored, so the call is not created
        // twice.
        var directCall = getCall(callId)
        if (directCall == null) {
            directCall = createDirectCall(callId, command.deliveryInfo)
            putCall(directCall)
            directCall.onDialReceived(command)
        }
    }

    /**
     * Called only after getCall returned null, so no existing entry is overwritten.
     */
    private fun onCancelReceivedWithoutCall(command: CancelPushCommand) {
        Logger.v("[CallManager] onCancelReceivedWithoutCall()")
        val directCall = createDirectCall(command.callId, command.deliveryInfo)
        putCall(directCall)
        directCall.onCancelReceivedWithoutCall(command)
    }

    private fun createDirectCall(callId: String? = null, deliveryInfo: DeliveryInfo? = null): DirectCallImpl {
        return DirectCallImpl.createDirectCall(context, commandSender, soundManager, callId, callSummaryMeasureInterval, statsInterval).apply {
            this.internalListener = callInternalListener
            // The lambda runs each time it is read. It counts ongoing calls across both maps that
            // are not on hold.
            this.activeCallCount = { getOngoingCalls().count { call -> !call.isOnHold } }
            this.deliveryInfo = deliveryInfo
        }
    }

    private val callInternalListener = object : DirectCallInternalListener {
        override fun onCallRinging(call: DirectCall) {
            // Each listener gets its own runOnThreadOption task. Recording results below instead
            // notify all listeners inside one task.
            sendBirdCallListeners.values.forEach { listener ->
                SendBirdCall.runOnThreadOption {
                    Logger.i("[CallManager] onRinging(callId: ${call.callId})")
                    listener.onRinging(call)
                }
            }
        }

        override fun onCallAudioDeviceChanged(call: DirectCall, currentAudioDevice: AudioDevice?, availableAudioDevices: Set<AudioDevice>) {
            Logger.v("[CallManager] onAudioDeviceChanged(currentAudioDevice: $currentAudioDevice, availableAudioDevices: $availableAudioDevices)")
            // The change is pushed to every ongoing call in callMap, including the reporting call.
            // Dialed calls without an id are skipped.
            callMap.values.forEach { _call ->
                if (_call.isOngoing) {
                    _call.onAudioDeviceChanged(currentAudioDevice, availableAudioDevices)
                }
            }
        }

        override fun onCallRecorded(call: DirectCall, recordingId: String, recordingOption: RecordingOptions, filePath: String?, e: SendBirdException?) {
            when {
                // An error takes priority over a file path. When neither is present, only a log
                // line is written and no listener is called.
                e != null -> {
                    Logger.i("[CallManager] onRecordingFailed. recordingId: $recordingId")
                    SendBirdCall.runOnThreadOption {
                        recordingListeners.values.forEach { listener ->
                            listener.onRecordingFailed(call, recordingId, e)
                        }
                    }
                }
                filePath != null -> {
                    Logger.i("[CallManager] onRecordingSucceeded. recordingId: $recordingId")
                    SendBirdCall.runOnThreadOption {
                        recordingListeners.values.forEach { listener ->
                            listener.onRecordingSucceeded(call, recordingId, recordingOption, filePath)
                        }
                    }
                }
                else -> {
                    Logger.v("[CallManager] Weird behavior. SendBirdException is null but there is no file path")
                }
            }
        }

        override fun onCallHolded(call: DirectCall) {
            // do nothing
        }

        // Every other ongoing call in either map is held or ended. Example: with A and B ongoing,
        // activating B with holdActiveCalls true calls A.hold(null); with false it calls A.end().
        override fun onCallActivated(call: DirectCall, holdActiveCalls: Boolean) {
            ongoingCalls.filter { it != call }.forEach {
                if (holdActiveCalls) {
                    it.hold(null)
                } else {
                    it.end()
                }
            }
        }
    }

    @VisibleForTesting
    internal fun clearAllCalls() {
        // Listeners are detached before the map is cleared so removed calls no longer report
        // events. tempCallMap is not touched.
        for (call in callMap.values) {
            call.setListener(null)
        }
        callMap.clear()
    }

    internal fun getStatsInterval(): Int {
        return statsInterval
    }

    internal fun setStatsInterval(interval: Int) {
        statsInterval = interval
    }

    internal fun getSoundManager(): SoundManager {
        return soundManager
    }

    /**
     * This lambda is the entry point for server commands into eventListener's dispatch.
     */
    internal fun getEventListener(): (command: Command) -> Unit {
        return eventListener
    }

    internal fun getOngoingCallCount(): Int {
        return ongoingCallCount
    }

    /**
     * Returns the live map, so changes by the caller alter who receives ringing events.
     */
    internal fun getSendBirdCallListeners(): MutableMap<String, SendBirdCallListener> {
        return sendBirdCallListeners
    }

    internal fun getRecordingListeners(): MutableMap<String, RecordingListener> {
        return recordingListeners
    }

    /**
     * Each call builds a new list from both maps, filtered at that moment.
     */
    internal fun getOngoingCalls(): List<DirectCallInternal> {
        return ongoingCalls
    }

    internal fun getIncomingCalls(): List<DirectCallInternal> {
        return incomingCalls
    }
}
