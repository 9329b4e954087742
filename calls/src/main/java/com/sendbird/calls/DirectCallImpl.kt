/*
 * Manages one direct call from this device's side. It keeps the call's users, media flags, hold
 * holders, custom items, recordings and end result, and exposes them through DirectCallInternal.
 * Public calls such as dial, accept, end, hold and mute become command requests sent through
 * commandSender. Server pushes arrive through onEvent and onSnapshotReceived: they either update
 * fields here or go to a DirectCallStateManager, whose states drive the lifecycle and call back
 * into the internal methods. Media work goes to whichever PeerConnectionClient in
 * peerConnectionClients currently has ACTIVE status. Many property setters mirror values into a
 * lazily built StatsManager and post listener events through runOnThreadOption.
 */
package com.sendbird.calls

import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting
import com.sendbird.calls.handler.CaptureVideoViewHandler
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.handler.ConnectionQualityListener
import com.sendbird.calls.handler.CustomItemsHandler
import com.sendbird.calls.handler.DialHandler
import com.sendbird.calls.handler.DirectCallListener
import com.sendbird.calls.handler.RecordingStartedHandler
import com.sendbird.calls.internal.DirectCallInternal
import com.sendbird.calls.internal.SoundManager
import com.sendbird.calls.internal.client.CommandSender
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.directcall.AcceptRequest
import com.sendbird.calls.internal.command.directcall.AcceptResponse
import com.sendbird.calls.internal.command.directcall.AliveRequest
import com.sendbird.calls.internal.command.directcall.AnswerRequest
import com.sendbird.calls.internal.command.directcall.AudioStatusPushCommand
import com.sendbird.calls.internal.command.directcall.AudioStatusRequest
import com.sendbird.calls.internal.command.directcall.BaseEndRequest
import com.sendbird.calls.internal.command.directcall.CancelPushCommand
import com.sendbird.calls.internal.command.directcall.CandidateRequest
import com.sendbird.calls.internal.command.directcall.DeleteCustomItemsPushCommand
import com.sendbird.calls.internal.command.directcall.DeleteCustomItemsRequest
import com.sendbird.calls.internal.command.directcall.DeleteCustomItemsResponse
import com.sendbird.calls.internal.command.directcall.DialPushCommand
import com.sendbird.calls.internal.command.directcall.DialReceivedPushCommand
import com.sendbird.calls.internal.command.directcall.DialReceivedRequest
import com.sendbird.calls.internal.command.directcall.DialRequest
import com.sendbird.calls.internal.command.directcall.DialResponse
import com.sendbird.calls.internal.command.directcall.HoldPushCommand
import com.sendbird.calls.internal.command.directcall.HoldRequest
import com.sendbird.calls.internal.command.directcall.HoldResponse
import com.sendbird.calls.internal.command.directcall.OfferRequest
import com.sendbird.calls.internal.command.directcall.OtherDeviceDeclinedPushCommand
import com.sendbird.calls.internal.command.directcall.RecordingStatusPushCommand
import com.sendbird.calls.internal.command.directcall.RecordingStatusRequest
import com.sendbird.calls.internal.command.directcall.RemoveCandidatesRequest
import com.sendbird.calls.internal.command.directcall.TurnChangedPushCommand
import com.sendbird.calls.internal.command.directcall.UpdateCustomItemsPushCommand
import com.sendbird.calls.internal.command.directcall.UpdateCustomItemsRequest
import com.sendbird.calls.internal.command.directcall.UpdateCustomItemsResponse
import com.sendbird.calls.internal.command.directcall.VideoStatusPushCommand
import com.sendbird.calls.internal.command.directcall.VideoStatusRequest
import com.sendbird.calls.internal.directcall.DirectCallInternalListener
import com.sendbird.calls.internal.directcall.activePeerConnectionClientEvent
import com.sendbird.calls.internal.directcall.preparingPeerConnectionClientEvent
import com.sendbird.calls.internal.directcall.StatsManager
import com.sendbird.calls.internal.model.Candidate
import com.sendbird.calls.internal.model.Capability
import com.sendbird.calls.internal.model.Constraints
import com.sendbird.calls.internal.model.CustomItemSnapshot
import com.sendbird.calls.internal.model.DeliveryInfo
import com.sendbird.calls.internal.model.DirectCallSnapshot
import com.sendbird.calls.internal.model.TransportPolicy
import com.sendbird.calls.internal.model.TurnCredential
import com.sendbird.calls.internal.pc.PeerConnectionClient
import com.sendbird.calls.internal.pc.PeerConnectionClientStatus
import com.sendbird.calls.internal.pc.Recorder
import com.sendbird.calls.internal.state.DirectCallCanceledState
import com.sendbird.calls.internal.state.DirectCallDialingState
import com.sendbird.calls.internal.state.DirectCallIdleState
import com.sendbird.calls.internal.state.DirectCallNoneState
import com.sendbird.calls.internal.state.DirectCallRingingState
import com.sendbird.calls.internal.state.DirectCallStateManager
import com.sendbird.calls.internal.util.addIfNotNull
import com.sendbird.calls.internal.util.isVideoCallRequired
import com.sendbird.calls.internal.util.removeIfNotNull
import com.sendbird.calls.internal.util.Logger
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.VideoCapturer

/**
 * Built only through createDirectCall, because the constructor is private. statsMeasureInterval is
 * in seconds: startStatsTimer multiplies it by 1000 to get the timer period, so 2 gives a 2000 ms
 * sampling interval.
 */
internal class DirectCallImpl private constructor(
    private val context: Context,
    private var commandSender: CommandSender,
    private val soundManager: SoundManager,
    callId: String?,
    val statsMeasureInterval: Int,
    statsSendingInterval: Int,
) : DirectCallInternal {

    /**
     * Capabilities this side announces in dial and accept requests. A TURN change is honored only
     * when the peer's remoteCapabilities also list TURN_CHANGED; see createIceServers and
     * onTurnChangedReceived.
     */
    private val localCapabilities: List<Capability> = listOf(Capability.TURN_CHANGED)
    /**
     * True when the call came in through onDialReceived or onCancelReceivedWithoutCall; dial sets
     * it false. It decides localUser and remoteUser, whether a new peer connection is the
     * initiator, and whether this side creates offers.
     */
    internal var amICallee: Boolean = false
    /**
     * Filled from the dial push on the callee side. While it is empty, TURN change handling is off
     * and createIceServers keeps every TURN URL.
     */
    internal var remoteCapabilities: List<Capability> = emptyList()
    /**
     * Options taken from dial or accept. sendDialRequest, sendAcceptRequest and setCallOptions do
     * nothing while it is null. sendChangedStatus compares its audio and video flags with the live
     * ones.
     */
    private var callOptions: CallOptions? = null
    private var sendBirdChatOptions: SendBirdChatOptions? = null
    /**
     * Server timestamp of the last applied custom item change. setCustomItems and
     * applyCustomItemSnapshot compare against it to drop changes older than what is already
     * stored.
     */
    private var customItemsLastAffectedAt: Long = 0

    /**
     * Every peer connection created for this call, each keyed by peerConnectionId, which is null
     * or empty for the first one. Status, not list position, decides which client handles media.
     */
    internal val peerConnectionClients: MutableList<PeerConnectionClient> = mutableListOf()
    /**
     * Last credential given to setPeerConnectionClientConfiguration or onTurnChangedReceived.
     * createIceServers and simulateTurnChanged read it.
     */
    private var turnCredential: TurnCredential? = null

    /**
     * Written only by updateEndedAt and setLocalEndedCall, and copied into the locally built call
     * log.
     */
    private var endedAt: Long = 0

    internal var stateManager: DirectCallStateManager
    /**
     * startAliveTimer replaces this timer instead of reusing it, because a cancelled
     * java.util.Timer cannot schedule new tasks.
     */
    private var aliveTimer: Timer = Timer()

    private var listener: DirectCallListener? = null
    /**
     * Invoked from dispatchEvent on ENDED, synchronously on the dispatching thread, before the
     * user listener's onEnded is posted.
     */
    override var endListener: ((DirectCallInternal) -> Unit)? = null

    /**
     * Gates remote capture, screen share and recording: each of them reports a not-connected error
     * until this is true.
     */
    internal var isIceConnectedOnce = false

    private var statsTimer: Timer? = null

    /**
     * Recorders stay in this list after they stop. activeRecorder, startRecording and close look
     * only at the ones still in the RECORDING state.
     */
    private val recorders = mutableListOf<Recorder>()
    /**
     * User ids of everyone currently holding the call. isOnHold is true whenever this set is
     * non-empty. onHoldEvent detects hold and unhold by comparing whether the old set and the new
     * set are empty.
     */
    private val holdedBy: MutableSet<String> = mutableSetOf()
    /**
     * Whether the last hold exchange was relayed, sent back in the next HoldRequest. When it was
     * relayed, the new holder set is computed here from the old one instead of being taken from
     * the reply.
     */
    private var wasHoldCommandRelayed: Boolean = false
    /**
     * A hold requested before callId exists. sendChangedStatus runs it with false and the new id
     * to send it. unhold runs it with true so its handler gets ERROR_DIRECT_CALL_UNHOLD. Both
     * clear it afterwards.
     */
    private var lazyHoldRequest: ((Boolean, String) -> Unit)? = null
    /**
     * Lets CALLEE_DIAL_RECEIVED reach the listener at most once, even if the push is repeated.
     */
    private var isDialReceiveEventCommandProcessed = false

    /**
     * Set from outside this class and read only by ringingSource.
     */
    internal var deliveryInfo: DeliveryInfo? = null
    /**
     * Created on first use. dispatchEvent shuts it down with shutdownNow on ENDED, and after that
     * it rejects new tasks.
     */
    internal val scheduledExecutorService: ScheduledExecutorService by lazy { Executors.newSingleThreadScheduledExecutor() }
    /**
     * Receives activation, ringing, hold, recording and audio device notifications from this call.
     * Each use is null-safe, so the call still works without it.
     */
    internal var internalListener: DirectCallInternalListener? = null
    /**
     * The setter forwards the flag to statsManager before storing it, like the other mirrored
     * properties below.
     */
    internal var isReconnected: Boolean = false
        set(value) {
            statsManager.isReconnected = value
            field = value
        }
    /**
     * Supplies the number of other active calls. unhold uses it to decide whether unholding is
     * blocked. The default of zero never blocks.
     */
    internal var activeCallCount: () -> Int = { 0 }
    /**
     * Lazy, so the setters below that mirror values into it can run during construction. The first
     * access creates it with the sender and both intervals that exist at that moment.
     */
    internal val statsManager: StatsManager by lazy {
        StatsManager(context, commandSender, statsMeasureInterval, statsSendingInterval)
    }
    /**
     * Backing map for custom items. It stays null until dial, a dial push or an item update
     * supplies a map. customItems returns a new map built from it, so callers cannot change the
     * stored items.
     */
    private var _customItems: MutableMap<String, String>? = null
    override var isVideoCall: Boolean = false
        internal set(value) {
            statsManager.isVideoCall = value
            field = value
        }
    override val isOnHold: Boolean
        get() = holdedBy.isNotEmpty()
    /**
     * Non-null values are mirrored into statsManager. dial sets CALLER, and onDialReceived and
     * onCancelReceivedWithoutCall set CALLEE.
     */
    override var myRole: DirectCallUserRole? = null
        private set(value) {
            value?.let { statsManager.setUserRole(value) }
            field = value
        }
    override var callId: String? = null
        internal set(value) {
            value?.let { statsManager.callId = value }
            field = value
        }
    override val ringingSource: RingingSource?
        get() = RingingSource.from(deliveryInfo?.type)
    /**
     * The caller and callee setters copy non-null user ids into statsManager. Assigning null, as
     * setEndedCall can, leaves the earlier ids there.
     */
    override var caller: DirectCallUser? = null
        private set(value) {
            value?.let { statsManager.callerId = value.userId }
            field = value
        }
    override var callee: DirectCallUser? = null
        private set(value) {
            value?.let { statsManager.calleeId = value.userId }
            field = value
        }
    /**
     * Any assignment first resets remoteRecordingStatus to NONE. If it was RECORDING, that fires
     * REMOTE_RECORDING_STATUS_CHANGED while endResult still holds its old value.
     */
    override var endResult: DirectCallEndResult = DirectCallEndResult.NONE
        private set(value) {
            remoteRecordingStatus = RecordingStatus.NONE
            field = value
        }
    /**
     * The call counts as ended once endResult leaves NONE. A freshly created call is therefore
     * ongoing even before it connects.
     */
    override val isEnded: Boolean
        get() = endResult != DirectCallEndResult.NONE
    override val isOngoing: Boolean
        get() = !isEnded
    override var endedBy: DirectCallUser? = null
        private set
    /**
     * While the stored value is 0 and the call has started but not ended, the getter returns
     * elapsed time. For example, startedAt 10000 and now 13500 give 3500. Once updateEndedAt or
     * setEndedCall stores a non-zero value, that value is returned.
     */
    override var duration: Long = 0
        private set
        get() {
            return field.takeIf { it != 0L }
                 // direct call needs an estimated duration if not ended
                ?: if (startedAt > 0L && isOngoing) System.currentTimeMillis().minus(startedAt).coerceAtLeast(0L)
                else field
        }
    override var startedAt: Long = 0
        private set
    /**
     * Both are picked through amICallee, so they are null until caller and callee are set.
     */
    override val localUser: DirectCallUser?
        get() = if (amICallee) callee else caller
    override val remoteUser: DirectCallUser?
        get() = if (amICallee) caller else callee
    /**
     * Readable only after the call has ended. setLocalEndedCall and setEndedCall fill the backing
     * field.
     */
    override val callLog: DirectCallLog?
        get() = _callLog.takeIf { isEnded }
    private var _callLog: DirectCallLog? = null
    /**
     * Stored as isVideoCall AND the requested value, so on an audio call it reads false even after
     * true is assigned. dial sets isVideoCall before assigning this for that reason.
     */
    override var isLocalVideoEnabled: Boolean = true
        private set(isVideoEnabled) {
            Logger.v("${tag()}setLocalVideoEnabled(isEnabled: $isVideoEnabled)")
            field = isVideoCall && isVideoEnabled
        }
    /**
     * Assigning the same value again fires nothing. Only a real toggle dispatches
     * REMOTE_VIDEO_SETTINGS_CHANGED, and that event reaches the listener only while the call is
     * ongoing.
     */
    override var isRemoteVideoEnabled: Boolean = true
        private set(isEnabled) {
            Logger.v("${tag()}setRemoteVideoEnabled(isEnabled: $isEnabled)")
            val isToggled = field != isEnabled
            field = isEnabled
            if (isToggled) {
                dispatchEvent(DirectCallEventType.REMOTE_VIDEO_SETTINGS_CHANGED)
            }
        }
    override var isLocalAudioEnabled: Boolean = true
        private set(isAudioEnabled) {
            Logger.v("${tag()}setLocalAudioEnabled(isEnabled: $isAudioEnabled)")
            field = isAudioEnabled
        }
    /**
     * Same rule as isRemoteVideoEnabled: only a change of value dispatches
     * REMOTE_AUDIO_SETTINGS_CHANGED.
     */
    override var isRemoteAudioEnabled: Boolean = true
        private set(isEnabled) {
            Logger.v("${tag()}setRemoteAudioEnabled(isEnabled: $isEnabled)")
            val isToggled = field != isEnabled
            field = isEnabled
            if (isToggled) {
                dispatchEvent(DirectCallEventType.REMOTE_AUDIO_SETTINGS_CHANGED)
            }
        }

    /**
     * This getter and the device getters below give null or an empty collection when no peer
     * connection client is ACTIVE.
     */
    override val currentAudioDevice: AudioDevice?
        get() {
            val audioDevice = activePeerConnectionClient?.currentAudioDevice
            Logger.v("${tag()}getCurrentAudioDevice() => $audioDevice")
            return audioDevice
        }
    override val availableAudioDevices: Set<AudioDevice>
        get() {
            val audioDevices = activePeerConnectionClient?.availableAudioDevices ?: emptySet()
            Logger.v("${tag()}getAvailableAudioDevices() => $audioDevices")
            return audioDevices
        }
    override val customItems: Map<String, String>
        get() = _customItems?.toMap() ?: emptyMap()

    override val currentVideoDevice: VideoDevice?
        get() {
            val videoDevice = activePeerConnectionClient?.currentVideoDevice
            Logger.v("${tag()}getCurrentVideoDevice() => $videoDevice")
            return videoDevice
        }

    override val availableVideoDevices: List<VideoDevice>
        get() {
            val videoDevices = activePeerConnectionClient?.availableVideoDevices ?: emptyList()
            Logger.v("${tag()}getAvailableVideoDevices() => $videoDevices")
            return videoDevices
        }

    /**
     * Recomputed from activeRecorder on every read instead of being kept up to date. The stored
     * field only caches the last computed value.
     */
    override var localRecordingStatus: RecordingStatus = RecordingStatus.NONE
        get() {
            field = if (activeRecorder == null) RecordingStatus.NONE else RecordingStatus.RECORDING
            Logger.v("${tag()}getLocalRecordingStatus() => $field")
            return field
        }
    /**
     * Set from pushes, snapshots and the endResult setter. Only a different value dispatches
     * REMOTE_RECORDING_STATUS_CHANGED, and unlike most events that one is delivered even after the
     * call has ended.
     */
    override var remoteRecordingStatus: RecordingStatus = RecordingStatus.NONE
        get() {
            Logger.v("${tag()}getRemoteRecordingStatus() => $field")
            return field
        }
        internal set(remoteRecordingStatus) {
            if (field !== remoteRecordingStatus) {
                field = remoteRecordingStatus
                Logger.v("${tag()}setRemoteRecordingStatus(remoteRecordingStatus: $remoteRecordingStatus) => REMOTE_RECORDING_STATUS_CHANGED")
                dispatchEvent(DirectCallEventType.REMOTE_RECORDING_STATUS_CHANGED)
            } else {
                Logger.v("${tag()}setRemoteRecordingStatus(remoteRecordingStatus: $remoteRecordingStatus)")
            }
        }
    /**
     * Set true only in the success callback of startScreenShare, and false in stopScreenShare.
     */
    override var isLocalScreenShareEnabled: Boolean = false
        private set(value) {
            Logger.v("${tag()}setIsLocalScreenShareEnabled($value)")
            field = value
        }

    /**
     * Looked up on every access, so it follows status changes of the clients. It is null before
     * any client is created.
     */
    internal val activePeerConnectionClient: PeerConnectionClient?
        get() = findPeerConnectionClientByStatus(PeerConnectionClientStatus.ACTIVE)

    /**
     * The first recorder whose state is RECORDING. Below API 18 it is always null, so
     * localRecordingStatus reads NONE there.
     */
    internal val activeRecorder: Recorder?
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            recorders.firstOrNull { it.state == Recorder.State.RECORDING }
        } else null

    /**
     * When true, sendOffer and sendAnswer drop SDPs whose peerConnectionId is null or empty and
     * still send those that carry an id.
     */
    internal var ignoreInitialSdp = false

    internal var turnChangeCompletedListener: ((Boolean) -> Unit)? = null

    /**
     * statsManager.createNewSummary runs before callId is assigned, and the callId setter then
     * copies the id into statsManager. The state manager starts in the none state; dial,
     * onDialReceived and onCancelReceivedWithoutCall later replace it and call onCreate again.
     */
    init {
        Logger.v("[DirectCall] DirectCall(callId: $callId)")
        initSoundManager()
        statsManager.createNewSummary()
        this.callId = callId
        stateManager = DirectCallStateManager(this, DirectCallNoneState())
        stateManager.onCreate()
    }

    override fun setListener(listener: DirectCallListener?) {
        Logger.i("${tag()}setListener(listener: $listener)")
        this.listener = listener
    }

    /**
     * Wraps the caller's listener so each metrics update is posted through runOnThreadOption. The
     * mode and the wrapper go to statsManager, which decides when to report.
     */
    override fun setConnectionQualityListener(mode: ConnectionQualityMonitoringMode, listener: ConnectionQualityListener) {
        Logger.i("${tag()}setConnectionQualityListener(mode: ${mode.name} listener: $listener)")
        statsManager.setConnectionQualityListener(mode) { connectionQualityMetrics ->
            SendBirdCall.runOnThreadOption { listener.onConnectionQualityUpdate(connectionQualityMetrics) }
        }
    }

    /**
     * Removal is done by handing statsManager a null listener.
     */
    override fun removeConnectionQualityListener() {
        Logger.i("${tag()}removeConnectionQualityListener()")
        statsManager.setConnectionQualityListener(ConnectionQualityMonitoringMode.CONNECTION_QUALITY_CHANGE, null)
    }

    /**
     * Missing params or options fall back to defaults. The local flags and callOptions are stored
     * before stateManager.accept, because sendAcceptRequest later reads callOptions.
     * internalListener is told first, together with holdActiveCall.
     */
    override fun accept(params: AcceptParams?) {
        Logger.i("${tag()}accept(params: $params)")
        val acceptParams = params ?: AcceptParams()
        val callOptions = acceptParams.callOptions ?: CallOptions()
        isLocalVideoEnabled = callOptions.videoEnabled
        isLocalAudioEnabled = callOptions.audioEnabled
        this.callOptions = callOptions
        internalListener?.onCallActivated(this, acceptParams.holdActiveCall)
        stateManager.accept()
        statsManager.setCallSetupStartedTime()
    }

    /**
     * Ending is left entirely to the current state in stateManager.
     */
    override fun end() {
        Logger.i("${tag()}end()")
        stateManager.end()
    }

    override fun stopVideo() {
        Logger.i("${tag()}stopVideo()")
        if (isVideoCall) {
            // While on hold, only the flag and the status change, as in muteMicrophone, and
            // unhold applies the flag.
            if (isOnHold.not()) activePeerConnectionClient?.setVideoEnabled(false, isInitialValue = false)
            else if (isLocalVideoEnabled) sendLocalVideoStatus(false)
        }
    }

    /**
     * Mirror of stopVideo. On hold it only records the flag, and reports it only if video is
     * currently off. Audio-only calls ignore it.
     */
    override fun startVideo() {
        Logger.i("${tag()}startVideo()")
        if (isVideoCall) {
            if (isOnHold.not()) activePeerConnectionClient?.setVideoEnabled(true, isInitialValue = false)
            else if (!isLocalVideoEnabled) sendLocalVideoStatus(true)
        }
    }

    /**
     * Does nothing on audio-only calls or when no client is active.
     */
    override fun resumeVideoCapturer() {
        Logger.i("${tag()}resumeVideoCapturer()")
        if (isVideoCall) {
            activePeerConnectionClient?.resumeVideoCapturer()
        }
    }

    /**
     * Returns whether the mute took effect. Off hold, the active client decides; with no client
     * the result is false and nothing is sent. On hold the result is true without touching media,
     * and onHoldEvent later passes isLocalAudioEnabled to unhold. Without a callId no status is
     * sent here, and sendChangedStatus reports the difference later.
     */
    override fun muteMicrophone(): Boolean {
        Logger.i("${tag()}muteMicrophone()")
        val set = if (isOnHold.not()) {
            activePeerConnectionClient?.setAudioEnabled(false) ?: false
        } else true
        return set.also {
            if (it) {
                isLocalAudioEnabled = false
                callId?.let { commandSender.send(AudioStatusRequest(callId = it, isEnabled = false), null) }
            }
        }
    }

    /**
     * Same rules as muteMicrophone, with the flag reversed.
     */
    override fun unmuteMicrophone(): Boolean {
        Logger.i("${tag()}unmuteMicrophone()")
        val unset = if (isOnHold.not()) {
            activePeerConnectionClient?.setAudioEnabled(true) ?: false
        } else true
        return unset.also {
            if (it) {
                isLocalAudioEnabled = true
                callId?.let { commandSender.send(AudioStatusRequest(callId = it, isEnabled = true), null) }
            }
        }
    }

    /**
     * Runs on the UI thread. A false result or a missing active client both give
     * ERR_CHANGING_AUDIO_DEVICE. The handler is then called on the configured thread either way.
     */
    override fun selectAudioDevice(audioDevice: AudioDevice, handler: CompletionHandler?) {
        Logger.i("${tag()}selectAudioDevice(audioDevice: $audioDevice, handler: $handler)")
        SendBirdCall.runOnUIThread {
            val result = activePeerConnectionClient?.selectAudioDevice(audioDevice) ?: false
            Logger.v("${tag()}selectAudioDevice result $result")
            val e = if (result) null else SendBirdException.getSendBirdException(SendBirdError.ERR_CHANGING_AUDIO_DEVICE)
            SendBirdCall.runOnThreadOption {
                handler?.onResult(e)
            }
        }
    }

    /**
     * Starts the active client's Bluetooth manager on the UI thread. It does nothing before a
     * client is active.
     */
    override fun fetchBluetoothDevices() {
        SendBirdCall.runOnUIThread {
            activePeerConnectionClient?.startBluetoothManager()
        }
    }

    /**
     * Without an active client the handler gets ERROR_FAILED_TO_SWITCH_CAMERA at once. Otherwise
     * the client's own result is forwarded.
     */
    override fun selectVideoDevice(videoDevice: VideoDevice, handler: CompletionHandler?) {
        Logger.i("${tag()}selectVideoDevice(videoDevice: $videoDevice, handler: $handler)")
        activePeerConnectionClient?.let {
            it.switchCamera(videoDevice) { e ->
                SendBirdCall.runOnThreadOption {
                    handler?.onResult(e)
                }
            }
        } ?: run { SendBirdCall.runOnThreadOption {
            handler?.onResult(SendBirdException.getSendBirdException(SendBirdError.ERROR_FAILED_TO_SWITCH_CAMERA))
        } }
    }

    /**
     * Unlike selectVideoDevice, this also refuses once the call has ended.
     */
    override fun switchCamera(handler: CompletionHandler?) {
        Logger.v("${tag()}switchCamera(handler: $handler)")
        val peerConnectionClient = activePeerConnectionClient
        if (peerConnectionClient != null && !isEnded) {
            peerConnectionClient.switchCamera { e ->
                SendBirdCall.runOnThreadOption {
                    handler?.onResult(e)
                }
            }
        } else SendBirdCall.runOnThreadOption {
            handler?.onResult(SendBirdException.getSendBirdException(SendBirdError.ERROR_FAILED_TO_SWITCH_CAMERA))
        }
    }

    /**
     * Checks run in this order, and the first match answers the handler: API level, audio-only
     * call, sharing already on, on hold, not yet connected. Only when all pass is the client asked
     * to share. The sharing flag is set inside the client's callback, and only when it reports no
     * error.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun startScreenShare(mediaProjectionPermissionResultData: Intent, handler: CompletionHandler?) {
        Logger.v("${tag()}startScreenShare(intent: $mediaProjectionPermissionResultData)")

        when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP -> {
                val e = SendBirdException.getSendBirdException(1800624)
                SendBirdCall.runOnThreadOption {
                    handler?.onResult(e)
                }
            }
            !isVideoCall -> {
                val e = SendBirdException.getSendBirdException(1800620)
                SendBirdCall.runOnThreadOption {
                    handler?.onResult(e)
                }
            }
            isLocalScreenShareEnabled -> {
                val e = SendBirdException.getSendBirdException(1800622)
                SendBirdCall.runOnThreadOption {
                    handler?.onResult(e)
                }
            }
            isOnHold -> {
                val e = SendBirdException.getSendBirdException(SendBirdError.ERR_CALL_ON_HOLD)
                SendBirdCall.runOnThreadOption {
                    handler?.onResult(e)
                }
            }
            activePeerConnectionClient == null || isIceConnectedOnce.not() -> {
                val e = SendBirdException.getSendBirdException(SendBirdError.ERR_CALL_NOT_CONNECTED_YET)
                SendBirdCall.runOnThreadOption {
                    handler?.onResult(e)
                }
            }
            else -> {
                activePeerConnectionClient?.startScreenShare(mediaProjectionPermissionResultData) { e ->
                    if (e == null) {
                        isLocalScreenShareEnabled = true
                    }
                    SendBirdCall.runOnThreadOption {
                        handler?.onResult(e)
                    }
                }
            }
        }
    }

    /**
     * Same checks as startScreenShare except hold, so onHoldEvent can call this with a null
     * handler to end sharing when a hold begins. Any error is then dropped. On success the flag is
     * cleared right after the client stops sharing.
     */
    override fun stopScreenShare(handler: CompletionHandler?) {
        Logger.v("${tag()}stopScreenShare()")
        when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP -> {
                val e = SendBirdException.getSendBirdException(1800624)
                SendBirdCall.runOnThreadOption {
                    handler?.onResult(e)
                }
            }
            !isVideoCall -> {
                val e = SendBirdException.getSendBirdException(1800620)
                SendBirdCall.runOnThreadOption {
                    handler?.onResult(e)
                }
            }
            !isLocalScreenShareEnabled -> {
                val e = SendBirdException.getSendBirdException(1800623)
                SendBirdCall.runOnThreadOption {
                    handler?.onResult(e)
                }
            }
            activePeerConnectionClient == null || isIceConnectedOnce.not() -> {
                val e = SendBirdException.getSendBirdException(SendBirdError.ERR_CALL_NOT_CONNECTED_YET)
                SendBirdCall.runOnThreadOption {
                    handler?.onResult(e)
                }
            }
            else -> {
                activePeerConnectionClient?.stopScreenShare()
                isLocalScreenShareEnabled = false
                SendBirdCall.runOnThreadOption {
                    handler?.onResult(null)
                }
            }
        }
    }

    /**
     * Checks in order: API 18, connected at least once, no recorder already RECORDING, and a video
     * call when the recording type needs video. startSuccess ensures the handler hears once: on
     * success, on a reported SendBirdException, or otherwise, when callId or the recorder is null,
     * with ERROR_RECORDING_NOT_STARTED.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    override fun startRecording(options: RecordingOptions, handler: RecordingStartedHandler?) {
        Logger.i("${tag()}startRecording(options: $options, handler: $handler)")
        when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 -> {
                SendBirdCall.runOnThreadOption {
                    handler?.onRecordingStarted(null, SendBirdException.getSendBirdException(SendBirdError.NOT_SUPPORTED_FROM_API_18))
                }
            }
            !isIceConnectedOnce -> {
                SendBirdCall.runOnThreadOption {
                    handler?.onRecordingStarted(null, SendBirdException.getSendBirdException(SendBirdError.ERROR_RECORDING_NOT_CONNECTED))
                }
            }
            recorders.any { it.state == Recorder.State.RECORDING } -> {
                SendBirdCall.runOnThreadOption {
                    handler?.onRecordingStarted(null, SendBirdException.getSendBirdException(SendBirdError.ERROR_RECORDING_ALREADY_STARTED))
                }
            }
            (options.recordingType.isVideoCallRequired() && !isVideoCall) -> {
                SendBirdCall.runOnThreadOption {
                    handler?.onRecordingStarted(null, SendBirdException.getSendBirdException(SendBirdError.ERROR_RECORDING_VIDEO_REQUIRED))
                }
            }
            else -> {
                var startSuccess = false
                try {
                    callId?.let {
                        val recorder = activePeerConnectionClient?.startRecording(it, options) { recordingId, recordingOptions, filePath, e ->
                            // A recording that fails on its own has stopped too, so the peer is told.
                            if (e != null) commandSender.send(RecordingStatusRequest(it, recordingId, recordingOptions.recordingType, RecordingStatus.NONE), null)
                            // Every completion, failed or not, is passed on to
                            // internalListener.onCallRecorded.
                            internalListener?.onCallRecorded(this, recordingId, recordingOptions, filePath, e)
                        }
                        if (recorder != null) {
                            // The peer is told the recording started, together with its id and
                            // type, only after the recorder is added to the list.
                            recorders.add(recorder)
                            commandSender.send(RecordingStatusRequest(it, recorder.recordingId, recorder.recordingOptions.recordingType, RecordingStatus.RECORDING), null)
                            SendBirdCall.runOnThreadOption {
                                handler?.onRecordingStarted(recorder.recordingId, null)
                            }
                            startSuccess = true
                        }
                    }
                } catch (e: SendBirdException) {
                    SendBirdCall.runOnThreadOption {
                        handler?.onRecordingStarted(null, e)
                    }
                    startSuccess = true
                }

                if (!startSuccess) {
                    SendBirdCall.runOnThreadOption {
                        handler?.onRecordingStarted(null, SendBirdException.getSendBirdException(SendBirdError.ERROR_RECORDING_NOT_STARTED))
                    }
                }
            }
        }
    }

    /**
     * Returns false when no recorder is RECORDING. The client's recording is stopped first, then
     * the recorder itself, and the peer is told the status is NONE.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    override fun stopRecording(recordingId: String): Boolean {
        Logger.i("${tag()}stopRecording(recordingId: $recordingId)")
        activePeerConnectionClient?.stopRecording()
        val recorder = activeRecorder ?: return false
        recorder.stop()
        commandSender.send(RecordingStatusRequest(recorder.callId, recorder.recordingId, recorder.recordingOptions.recordingType, RecordingStatus.NONE), null)
        return true
    }

    /**
     * Both view setters run on the UI thread and reach only the client that is active at that
     * moment.
     */
    override fun setLocalVideoView(videoView: SendBirdVideoView?) {
        Logger.i("${tag()}setLocalVideoView(videoView: $videoView)")
        SendBirdCall.runOnUIThread {
            activePeerConnectionClient?.setLocalVideoView(videoView)
        }
    }

    override fun setRemoteVideoView(videoView: SendBirdVideoView?) {
        Logger.i("${tag()}setRemoteVideoView(videoView: $videoView)")
        SendBirdCall.runOnUIThread {
            activePeerConnectionClient?.setRemoteVideoView(videoView)
        }
    }

    /**
     * Without a callId the handler gets an error at once. A reply lacking customItems is treated
     * as an error even if the send succeeded. On success the items go through setCustomItems,
     * which skips them if a newer change was applied. Any reply that is not an
     * UpdateCustomItemsResponse gives ERROR_INVALID_RESPONSE.
     */
    override fun updateCustomItems(customItems: Map<String, String>, handler: CustomItemsHandler?) {
        Logger.i("${tag()}updateCustomItems(customItems: $customItems, handler: $handler)")
        val callId = callId ?: return SendBirdCall.runOnThreadOption { handler?.onResult(null, null, SendBirdException.getSendBirdException("callId")) }
        val command = UpdateCustomItemsRequest(callId, customItems)
        commandSender.send(command) { response, e ->
            if (response is UpdateCustomItemsResponse) {
                val customItems = response.customItems
                val updatedKeys = response.updatedKeys
                val affectedAt = response.affectedAt
                val currentError = if (customItems == null) SendBirdException.getSendBirdException("customItems") else e
                val currentCustomItems: Map<String, String>? = if (currentError == null) customItems else null
                currentCustomItems?.let {
                    setCustomItems(it, affectedAt)
                }
                SendBirdCall.runOnThreadOption { handler?.onResult(currentCustomItems, updatedKeys, currentError) }
            } else SendBirdCall.runOnThreadOption { handler?.onResult(null, null, SendBirdException.getSendBirdException(SendBirdError.ERROR_INVALID_RESPONSE)) }
        }

    }


    /**
     * Items are stored only when there is no error and the reply carries a map. The handler
     * receives the reply's items and deletedKeys. deleteAllCustomItems calls this with a null key
     * set.
     */
    override fun deleteCustomItems(customItemKeys: Set<String>?, handler: CustomItemsHandler?) {
        Logger.i("${tag()}deleteCustomItems(customItemKeys: $customItemKeys, handler: $handler)")
        val callId = callId ?: return SendBirdCall.runOnThreadOption { handler?.onResult(null, null, SendBirdException.getSendBirdException("callId")) }
        val command = DeleteCustomItemsRequest(callId, customItemKeys)
        commandSender.send(command) { response, e ->
            if (response is DeleteCustomItemsResponse) {
                val customItems = response.customItems
                val deletedKeys = response.deletedKeys
                val affectedAt = response.affectedAt
                if (e == null && customItems != null) setCustomItems(customItems, affectedAt)
                SendBirdCall.runOnThreadOption { handler?.onResult(customItems, deletedKeys, null) }
            } else SendBirdCall.runOnThreadOption { handler?.onResult(null, null, SendBirdException.getSendBirdException(SendBirdError.ERROR_INVALID_RESPONSE))
            }
        }
    }

    override fun deleteAllCustomItems(handler: CustomItemsHandler?) {
        Logger.i("${tag()}deleteAllCustomItems(handler: $handler)")
        deleteCustomItems(null, handler)
    }

    override fun captureLocalVideoView(handler: CaptureVideoViewHandler?) {
        Logger.i("${tag()}captureLocalVideoView(handler: $handler)")
        captureVideoView(isLocal = true, handler = handler)
    }

    override fun captureRemoteVideoView(handler: CaptureVideoViewHandler?) {
        Logger.i("${tag()}captureRemoteVideoView(handler: $handler)")
        captureVideoView(isLocal = false, handler = handler)
    }

    /**
     * Audio-only calls are rejected first. Local capture works before the media connects, remote
     * capture does not, and hold blocks both. With no active client nothing happens and the
     * handler is not called.
     */
    private fun captureVideoView(isLocal: Boolean, handler: CaptureVideoViewHandler?) {
        when {
            !isVideoCall -> {
                SendBirdCall.runOnThreadOption { handler?.onCaptured(null, SendBirdException.getSendBirdException(SendBirdError.ERROR_INVALID_CALL_TYPE)) }
            }
            !isLocal && !isIceConnectedOnce -> {
                SendBirdCall.runOnThreadOption { handler?.onCaptured(null, SendBirdException.getSendBirdException(SendBirdError.ERROR_CAPTURE_VIDEO_NOT_CONNECTED)) }
            }
            isOnHold -> {
                SendBirdCall.runOnThreadOption { handler?.onCaptured(null, SendBirdException.getSendBirdException(SendBirdError.ERROR_CAPTURE_VIDEO_ON_HOLD)) }
            }
            else -> {
                activePeerConnectionClient?.captureVideoView(isLocal, handler)
            }
        }
    }

    /**
     * Refuses when the local user already holds the call. Otherwise it sends HoldRequest with the
     * previous relay flag. A relayed reply gives the current holders plus the local user, so {}
     * becomes {u1} and onHoldEvent sees a hold; otherwise the reply's holdedBy is used. If callId
     * is unknown, the request waits in lazyHoldRequest.
     */
    override fun hold(handler: CompletionHandler?) {
        Logger.i("${tag()}hold(handler: $handler) callId: $callId")
        when {
            holdedBy.contains(localUser?.userId) -> {
                SendBirdCall.runOnThreadOption { handler?.onResult(SendBirdException.getSendBirdException(SendBirdError.ERROR_DIRECT_CALL_ALREADY_HOLD)) }
            }
            else -> {
                fun runnable(callId: String) {
                    commandSender.send(HoldRequest(callId = callId, isOnHold = true, wasRelayed = wasHoldCommandRelayed)) { response, e ->
                        if (e == null && response is HoldResponse) {
                            wasHoldCommandRelayed = response.isRelayed
                            val holdedBy = if (response.isRelayed) {
                                this.holdedBy.toMutableSet().apply { addIfNotNull(localUser?.userId) }
                            } else {
                                response.holdedBy
                            }
                            onHoldEvent(true, true, holdedBy.toSet())
                        }
                        SendBirdCall.runOnThreadOption { handler?.onResult(e) }
                    }
                }

                this.callId?.let { callId ->
                    runnable(callId)
                } ?: run {
                    // the hold request is sent once the call id is known
                    lazyHoldRequest = { isUnholded, _callId ->
                        Logger.d("${tag()}lazyHoldRequest(isUnholded: $isUnholded, callId: $_callId)")
                        if (isUnholded) {
                            SendBirdCall.runOnThreadOption { handler?.onResult(SendBirdException.getSendBirdException(SendBirdError.ERROR_DIRECT_CALL_UNHOLD)) }
                        } else {
                            runnable(_callId)
                        }
                    }
                }
            }
        }
    }

    /**
     * A waiting hold is cancelled first and its handler gets ERROR_DIRECT_CALL_UNHOLD. Then: not
     * held by the local user gives ERROR_DIRECT_CALL_NOT_HELD. Other active calls block the unhold
     * unless force is set, in which case internalListener is asked to activate this call first. A
     * relayed reply removes the local user from the current holders.
     */
    override fun unhold(force: Boolean, handler: CompletionHandler?) {
        Logger.i("${tag()}unhold(handler: $handler) callId: $callId, lazyHoldRequest: $lazyHoldRequest")
        lazyHoldRequest?.invoke(true, "")
        lazyHoldRequest = null
        when {
            holdedBy.contains(localUser?.userId).not() -> {
                SendBirdCall.runOnThreadOption { handler?.onResult(SendBirdException.getSendBirdException(SendBirdError.ERROR_DIRECT_CALL_NOT_HELD)) }
                return
            }
            activeCallCount() > 0 -> {
                when {
                    force -> {
                        internalListener?.onCallActivated(this, false)
                    }
                    else -> {
                        SendBirdCall.runOnThreadOption { handler?.onResult(SendBirdException.getSendBirdException(SendBirdError.ERROR_UNHOLD_BLOCKED)) }
                        return
                    }
                }
            }
        }

        callId?.let { callId ->
            commandSender.send(HoldRequest(callId = callId, isOnHold = false, wasRelayed = wasHoldCommandRelayed)) { response, e ->
                if (e == null && response is HoldResponse) {
                    wasHoldCommandRelayed = response.isRelayed
                    val holdedBy = if (response.isRelayed) {
                        this.holdedBy.toMutableSet().apply { removeIfNotNull(localUser?.userId) }
                    } else {
                        response.holdedBy
                    }
                    onHoldEvent(true, false, holdedBy.toSet())
                }
                SendBirdCall.runOnThreadOption { handler?.onResult(e) }
            }
        }

    }

    /**
     * Reports whether video is actually enabled on the active client's peer connection, instead of
     * the stored flag.
     */
    internal fun sendLocalVideoStatus() {
        activePeerConnectionClient?.let { pcc -> sendLocalVideoStatus(pcc.peerConnection.isVideoEnabled) }
    }

    /**
     * Updates the local flag, which stays false on audio-only calls, tells the peer when callId is
     * known, and fires LOCAL_VIDEO_SETTINGS_CHANGED.
     */
    private fun sendLocalVideoStatus(isEnabled: Boolean) {
        isLocalVideoEnabled = isEnabled
        callId?.let {
            commandSender.send(VideoStatusRequest(callId = it, isEnabled = isEnabled), null)
        }
        dispatchEvent(DirectCallEventType.LOCAL_VIDEO_SETTINGS_CHANGED)
    }

    /**
     * Sets up the caller side and hands control to a new state manager in the idle state, with the
     * callee id and dialHandler. The DialRequest itself is built later in sendDialRequest from the
     * fields set here. At this point the callee is known only by id.
     */
    override fun dial(currentUser: User, params: DialParams, dialHandler: DialHandler?) {
        Logger.v("[DirectCall] dial()")

        isVideoCall = params.isVideoCall
        amICallee = false
        myRole = DirectCallUserRole.CALLER
        callOptions = params.callOptions
        sendBirdChatOptions = params.sendBirdChatOptions
        _customItems = params.customItems?.toMutableMap()
        caller = DirectCallUser(currentUser, DirectCallUserRole.CALLER)
        callee = DirectCallUser(user = User(params.calleeId, null, null, null, false), role = DirectCallUserRole.CALLEE)

        isLocalVideoEnabled = params.callOptions.videoEnabled
        isLocalAudioEnabled = params.callOptions.audioEnabled

        internalListener?.onCallActivated(this, params.holdActiveCall)

        stateManager = DirectCallStateManager(this, DirectCallIdleState(params.calleeId, dialHandler))
        stateManager.onCreate()
        statsManager.setDialTime()
    }

    /**
     * Marks the call ended locally with DIAL_FAILED, then releases timers, the peer connection and
     * recordings through close.
     */
    internal fun onDialFailed() {
        Logger.v("${tag()}onDialFailed()")
        setLocalEndedCall(DirectCallEndResult.DIAL_FAILED)
        close()
    }

    /**
     * Same as onDialFailed, but records CANCELED.
     */
    internal fun abort() {
        Logger.v("${tag()}abort()")
        setLocalEndedCall(DirectCallEndResult.CANCELED)
        close()
    }

    /**
     * Sets up the callee side from the dial push: users, items, the caller's constraints as remote
     * flags, and capabilities. It then starts a ringing state seeded with the push's TURN
     * credential. The ringing acknowledgement goes out only when both delivery info and a
     * short-lived token are present, and it also needs a callId.
     */
    override fun onDialReceived(command: DialPushCommand) {
        Logger.v("[DirectCall] onDialReceived()")

        isVideoCall = command.isVideoCall
        amICallee = true
        myRole = DirectCallUserRole.CALLEE
        caller = command.caller
        callee = command.callee
        _customItems = command.customItems?.toMutableMap()
        setRemoteConstraints(command.constraints)
        remoteCapabilities = command.capabilities
        stateManager = DirectCallStateManager(this, DirectCallRingingState(turnCredential = command.turnCredential))
        stateManager.onCreate()

        val deliveryInfo = command.deliveryInfo
        val shortLivedToken = command.shortLivedToken

        if (deliveryInfo != null && shortLivedToken != null) {
            sendRingingAck(deliveryInfo, shortLivedToken)
        }
    }

    /**
     * Builds an already-ended call from a cancel push. setEndedCall copies the users again from
     * the same log, so with no log caller and callee become null and duration becomes 0.
     */
    override fun onCancelReceivedWithoutCall(command: CancelPushCommand) {
        Logger.v("[DirectCall] onCancelReceivedWithoutCall()")
        command.endedCallLog?.let {
            isVideoCall = it.isVideoCall
            caller = it.caller
            callee = it.callee
        }
        setEndedCall(DirectCallEndResult.CANCELED, command.endedCallLog)
        amICallee = true
        myRole = DirectCallUserRole.CALLEE
        stateManager = DirectCallStateManager(this, DirectCallCanceledState())
        stateManager.onCreate()
    }

    /**
     * Stats sampling stops first, then the active client closes, then every recorder still
     * RECORDING is stopped and the peer is told NONE. Recorders are touched only on API 18 and up.
     */
    internal fun close() {
        Logger.v("${tag()}close()")
        stopStatsTimer()
        closePeerConnectionClient()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            recorders.filter { it.state == Recorder.State.RECORDING }.forEach {
                it.stop()
                commandSender.send(RecordingStatusRequest(it.callId, it.recordingId, it.recordingOptions.recordingType, RecordingStatus.NONE), null)
            }
        }
    }

    internal fun setCallUser(caller: DirectCallUser?, callee: DirectCallUser?) {
        this.caller = caller
        this.callee = callee
    }

    /**
     * Any earlier timer is cancelled first. getStats on the active client then runs at once and
     * again every statsMeasureInterval seconds, with statsManager as the observer. java.util.Timer
     * rejects a period of zero or less, so the interval must be positive.
     */
    internal fun startStatsTimer() {
        stopStatsTimer()
        statsTimer = Timer()
        statsTimer?.schedule(object : TimerTask() {
            override fun run() {
                activePeerConnectionClient?.peerConnection?.getStats(statsManager)
            }
        }, 0, statsMeasureInterval * 1000L)
    }

    /**
     * The null check lets this run repeatedly, for example from both close and startStatsTimer.
     */
    internal fun stopStatsTimer() {
        statsTimer?.let {
            it.cancel()
            statsTimer = null
        }
    }

    /**
     * Entry point for events that carry no custom item keys.
     */
    internal fun dispatchEvent(type: DirectCallEventType) {
        dispatchEvent(type, null)
    }

    /**
     * RINGING goes only to internalListener and stops there. ENDED first runs endListener, then
     * logs at a level chosen by endResult, shuts down the executor and posts onEnded. Custom item
     * events and audio or video settings events reach the listener only while ongoing; recording
     * status changes always do.
     */
    private fun dispatchEvent(type: DirectCallEventType, customItemKeys: List<String>?) {
        Logger.v("${tag()}dispatchEvent(type: $type), mListener = $listener")
        when (type) {
            DirectCallEventType.RINGING -> {
                internalListener?.onCallRinging(this)
                return
            }
            DirectCallEventType.ENDED -> {
                endListener?.invoke(this)
            }
            else -> {
            }
        }

        when (type) {
            DirectCallEventType.ESTABLISHED -> {
                Logger.i("${tag()}onEstablished()")
                SendBirdCall.runOnThreadOption { listener?.onEstablished(this) }
            }
            DirectCallEventType.CONNECTED -> {
                Logger.i("${tag()}onConnected()")
                SendBirdCall.runOnThreadOption { listener?.onConnected(this) }
            }
            DirectCallEventType.RECONNECTING -> {
                Logger.i("${tag()}onReconnecting()")
                SendBirdCall.runOnThreadOption { listener?.onReconnecting(this) }
            }
            DirectCallEventType.RECONNECTED -> {
                Logger.i("${tag()}onReconnected()")
                SendBirdCall.runOnThreadOption { listener?.onReconnected(this) }
            }
            DirectCallEventType.ENDED -> {
                when (endResult) {
                    DirectCallEndResult.CONNECTION_LOST, DirectCallEndResult.UNKNOWN,
                    DirectCallEndResult.DIAL_FAILED, DirectCallEndResult.ACCEPT_FAILED -> {
                        Logger.e("${tag()}onEnded() => ${endResult.toString().uppercase(Locale.getDefault())}")
                    }
                    DirectCallEndResult.TIMED_OUT -> {
                        Logger.w("${tag()}onEnded() => ${endResult.toString().uppercase(Locale.getDefault())}")
                    }
                    else -> {
                        Logger.i("${tag()}onEnded() => ${endResult.toString().uppercase(Locale.getDefault())}")
                    }
                }
                scheduledExecutorService.shutdownNow()
                SendBirdCall.runOnThreadOption { listener?.onEnded(this) }
            }
            DirectCallEventType.UPDATE_CUSTOM_ITEMS -> {
                Logger.i("${tag()}onCustomItemsUpdated()")
                if (isOngoing) SendBirdCall.runOnThreadOption { listener?.onCustomItemsUpdated(this, customItemKeys ?: emptyList()) }
            }
            DirectCallEventType.DELETE_CUSTOM_ITEMS -> {
                Logger.i("${tag()}onCustomItemsDeleted()")
                if (isOngoing) SendBirdCall.runOnThreadOption { listener?.onCustomItemsDeleted(this, customItemKeys ?: emptyList()) }
            }
            DirectCallEventType.REMOTE_VIDEO_SETTINGS_CHANGED -> {
                Logger.i("${tag()}onRemoteVideoSettingsChanged(isEnabled: $isRemoteVideoEnabled)")
                if (isOngoing) SendBirdCall.runOnThreadOption { listener?.onRemoteVideoSettingsChanged(this) }
            }
            DirectCallEventType.LOCAL_VIDEO_SETTINGS_CHANGED -> {
                Logger.i("${tag()}onLocalVideoSettingsChanged(isEnabled: $isLocalVideoEnabled)")
                if (isOngoing) SendBirdCall.runOnThreadOption { listener?.onLocalVideoSettingsChanged(this) }
            }
            DirectCallEventType.REMOTE_AUDIO_SETTINGS_CHANGED -> {
                Logger.i("${tag()}onRemoteAudioSettingsChanged(isEnabled: $isRemoteAudioEnabled)")
                if (isOngoing) SendBirdCall.runOnThreadOption { listener?.onRemoteAudioSettingsChanged(this) }
            }
            DirectCallEventType.REMOTE_RECORDING_STATUS_CHANGED -> {
                Logger.i("${tag()}onRemoteRecordingStatusChanged(remoteRecordingStatus: $remoteRecordingStatus)")
                SendBirdCall.runOnThreadOption { listener?.onRemoteRecordingStatusChanged(this) }
            }
            // The flag is never reset, so this fires at most once for each call object.
            DirectCallEventType.CALLEE_DIAL_RECEIVED -> {
                if (isDialReceiveEventCommandProcessed) return
                isDialReceiveEventCommandProcessed = true
                SendBirdCall.runOnThreadOption { listener?.onCalleeDialReceived(this) }
            }
            else -> {
            }
        }
    }

    /**
     * Needs callOptions, which supply the audio and video constraints; the remaining fields come
     * from dial. A reply without error goes to the state manager as it is. A failure becomes an
     * empty DialResponse paired with the error, so the state handles both outcomes through
     * handleReceivedCommand.
     */
    internal fun sendDialRequest(calleeId: String) {
        Logger.v("${tag()}sendDialRequest(calleeId: $calleeId)")

        callOptions?.let {
            val dialCommand = DialRequest(
                calleeId = calleeId,
                isVideoCall = isVideoCall,
                audioConstraints = it.audioEnabled,
                videoConstraints = it.videoEnabled,
                customItems = _customItems,
                capabilities = localCapabilities,
                sendBirdChatOptions = sendBirdChatOptions
            )

            commandSender.send(dialCommand) { response, e ->
                if (response != null && e == null) {
                    stateManager.handleReceivedCommand(response)
                } else {
                    stateManager.handleReceivedCommand(DialResponse(), e)
                }
            }
        }
    }

    /**
     * Needs both callOptions and callId. Failures reach the state manager as an empty
     * AcceptResponse with the error, as in sendDialRequest.
     */
    internal fun sendAcceptRequest() {
        Logger.v("${tag()}sendAcceptRequest()")

        callOptions?.let { callOptions ->
            callId?.let {
                val acceptCommand = AcceptRequest(it, callOptions.audioEnabled, callOptions.videoEnabled, localCapabilities)
                commandSender.send(acceptCommand) { response, e ->
                    if (response != null && e == null) {
                        stateManager.handleReceivedCommand(response)
                    } else {
                        stateManager.handleReceivedCommand(AcceptResponse(), e)
                    }
                }
            }
        }
    }

    /**
     * The end is recorded locally before the request leaves, so the call already reads as ended
     * while the request is in flight.
     */
    internal fun sendBaseEndRequest(request: BaseEndRequest) {
        Logger.v("${tag()}sendBaseEndRequest() ${request.javaClass.simpleName}")
        setLocalEndedCall(request.endResult)
        commandSender.send(request, DirectCallImplSendBaseEndRequest(request, this))
    }

    /**
     * Only the caller side creates offers.
     */
    internal fun createOffer(isIceRestart: Boolean) {
        Logger.v("${tag()}createOffer(isIceRestart: $isIceRestart)")
        if (amICallee.not()) {
            activePeerConnectionClient?.createOffer()
        }
    }

    /**
     * A null or empty description is ignored. The SDP goes to the client whose id matches. When
     * none matches, a client is created for that id, and it becomes PREPARING if another client is
     * already ACTIVE.
     */
    internal fun setRemoteDescription(type: SessionDescription.Type, description: String?, peerConnectionId: String?) {
        Logger.d("${tag()}setRemoteDescription(type: ${type.canonicalForm()})")
        if (!description.isNullOrEmpty()) {
            val sdp = SessionDescription(type, description)
            findPeerConnectionClientById(peerConnectionId)?.apply {
                setRemoteDescription(sdp)
            } ?: kotlin.run {
                val peerConnectionClient = createOrGetPeerConnectionClient(peerConnectionId)
                peerConnectionClient.setRemoteDescription(sdp)
            }
        }
    }

    /**
     * Same lookup as setRemoteDescription: a candidate for an unknown peerConnectionId creates
     * that client first and then hands it the candidate.
     */
    internal fun addRemoteIceCandidate(candidate: IceCandidate, peerConnectionId: String?) {
        findPeerConnectionClientById(peerConnectionId)?.addRemoteIceCandidate(candidate) ?: run {
            val peerConnectionClient = createOrGetPeerConnectionClient(peerConnectionId)
            peerConnectionClient.addRemoteIceCandidate(candidate)
        }
    }

    /**
     * Same lookup again, for candidates the peer withdrew.
     */
    internal fun removeRemoteIceCandidates(removeCandidates: Array<IceCandidate>, peerConnectionId: String?) {
        findPeerConnectionClientById(peerConnectionId)?.removeRemoteIceCandidates(removeCandidates) ?: run {
            val peerConnectionClient = createOrGetPeerConnectionClient(peerConnectionId)
            peerConnectionClient.removeRemoteIceCandidates(removeCandidates)
        }
    }

    /**
     * Does nothing until both options and callId exist. It reports media flags that changed since
     * the options were chosen: if options had audio on and the user muted meanwhile,
     * AudioStatusRequest(false) is sent. Matching flags send nothing. Any waiting hold is sent
     * afterwards.
     */
    internal fun sendChangedStatus() {
        val options = callOptions ?: return
        val id = callId ?: return

        if (options.audioEnabled != isLocalAudioEnabled) {
            commandSender.send(AudioStatusRequest(id, isLocalAudioEnabled), null)
        }
        if (options.videoEnabled != isLocalVideoEnabled) {
            commandSender.send(VideoStatusRequest(id, isLocalVideoEnabled), null)
        }

        lazyHoldRequest?.invoke(false, id)
        lazyHoldRequest = null
    }

    private fun initSoundManager() {
        soundManager.init()
    }

    internal fun playSound(soundType: SendBirdCall.SoundType) {
        soundManager.playSound(soundType)
    }

    internal fun stopSound(soundType: SendBirdCall.SoundType) {
        soundManager.stopSound(soundType)
    }

    internal fun releaseSoundManager() {
        soundManager.release()
    }

    /**
     * Wall-clock milliseconds. updateEndedAt and the estimate in the duration getter are both
     * measured from it.
     */
    internal fun updateStartedAt() {
        Logger.v("${tag()}updateStartedAt()")
        startedAt = System.currentTimeMillis()
    }

    /**
     * Clamped at zero, so a clock moved backwards cannot give a negative duration. A call that
     * never started keeps its previous duration.
     */
    internal fun updateEndedAt() {
        endedAt = System.currentTimeMillis()
        if (startedAt > 0L) duration = (endedAt - startedAt).coerceAtLeast(0)
        Logger.v("${tag()}updateEndedAt() => duration: $duration")
    }

    /**
     * Sends AliveRequest at once and then every ALIVE_INTERVAL milliseconds. Ticks while callId is
     * null send nothing. Calling this again replaces the previous timer.
     */
    internal fun startAliveTimer() {
        Logger.v("${tag()}startAliveTimer($ALIVE_INTERVAL)")

        aliveTimer.cancel()
        aliveTimer = Timer()
        aliveTimer.schedule(object : TimerTask() {
            override fun run() {
                callId?.let { commandSender.send(AliveRequest(it), null) }
            }
        }, 0, ALIVE_INTERVAL)
    }

    /**
     * Cancels without replacing. Because startAliveTimer builds a fresh timer, a later restart
     * still works.
     */
    internal fun stopAliveTimer() {
        Logger.v("${tag()}stopAliveTimer()")

        aliveTimer.cancel()
    }

    /**
     * Applies an end reported by the server. Every field comes from the log, so a null log leaves
     * endedBy, caller and callee null and duration 0.
     */
    internal fun setEndedCall(endResult: DirectCallEndResult, endedCallLog: DirectCallLog?) {
        Logger.v("${tag()}setEndedCall(endResult: $endResult, duration: ${endedCallLog?.duration})")
        _callLog = endedCallLog
        this.endResult = endResult
        endedBy = endedCallLog?.endedBy
        duration = endedCallLog?.duration ?: 0
        caller = endedCallLog?.caller
        callee = endedCallLog?.callee
    }

    /**
     * Records an end decided on this device, with the local user as endedBy. A call that never
     * started gets startedAt and endedAt set to now and duration 0. A log is built only if callLog
     * is still null after endResult is set. Its user list holds the callee then the caller,
     * skipping nulls, and a missing endedBy id becomes an empty string.
     */
    internal fun setLocalEndedCall(endResult: DirectCallEndResult) {
        Logger.v("${tag()}setLocalEndedCall(endResult: $endResult)")
        this.endResult = endResult
        this.endedBy = localUser
        if (startedAt == 0L) {
            updateStartedAt()
            this.endedAt = startedAt
            this.duration = 0
        }
        if (callLog == null) {
            val callees = mutableListOf<DirectCallUser>()
            callee?.let { callees.add(it) }
            caller?.let { callees.add(it) }
            _callLog = DirectCallLog(callId, startedAt, endedAt, duration, myRole, endedBy?.userId ?: "", callees, this.endResult, isVideoCall, _customItems, false)
        }
    }

    /**
     * Without a credential the list is empty, and an empty URL list also gives none. With
     * TURN_CHANGED on both sides only the first URL is used, so URLs a, b, c give one server for
     * a. Otherwise each URL becomes a server with the same username and password.
     */
    private fun createIceServers(): MutableList<PeerConnection.IceServer> {
        val iceServers = mutableListOf<PeerConnection.IceServer>()
        turnCredential?.let {
            val username = it.userName
            val password = it.password
            val urls = it.turnUrls
            val isTurnChangedAvailable = localCapabilities.contains(Capability.TURN_CHANGED) && remoteCapabilities.contains(Capability.TURN_CHANGED)

            if (urls.isNotEmpty()) {
                if (isTurnChangedAvailable) {
                    val iceServer = PeerConnection.IceServer.builder(urls[0]).setUsername(username).setPassword(password).createIceServer()
                    iceServers.add(iceServer)
                } else {
                    for (url in urls) {
                        val iceServer = PeerConnection.IceServer.builder(url).setUsername(username).setPassword(password).createIceServer()
                        iceServers.add(iceServer)
                    }
                }
            }
        }
        return iceServers
    }

    /**
     * Stores the credential and configures only the active client. The transport policy falls back
     * to ALL, and TURN_ONLY_MODE_FOR_TEST forces RELAY whatever the credential says.
     */
    internal fun setPeerConnectionClientConfiguration(turnCredential: TurnCredential?) {
        this.turnCredential = turnCredential
        var transportPolicy = turnCredential?.transportPolicy ?: TransportPolicy.ALL
        if (TURN_ONLY_MODE_FOR_TEST) {
            transportPolicy = TransportPolicy.RELAY
        }
        activePeerConnectionClient?.setConfiguration(createIceServers(), transportPolicy)
    }

    /**
     * Closes the active client if it is still open, then on the UI thread detaches both video
     * views and stops audio management. When there is no active client, or it is already closed,
     * the elvis branch tells the state manager directly that the peer connection is closed.
     */
    private fun closePeerConnectionClient() {
        activePeerConnectionClient?.takeUnless { it.isClosed }?.let {
            Logger.v("${tag()}closePeerConnectionClient()")
            it.close()
            SendBirdCall.runOnUIThread {
                it.setLocalVideoView(null)
                it.setRemoteVideoView(null)
                it.stopAudioManager()
            }
        } ?: stateManager.onPeerConnectionClosed()
    }

    /**
     * Skips snapshots that are not newer than the last applied change; equal timestamps are
     * skipped too, unlike in setCustomItems. With old {a=1,b=2} and new {a=1,b=3,c=4}, updated
     * keys are [b,c] and none are deleted; new {a=1} deletes [b]. The snapshot replaces the items
     * wholesale.
     */
    private fun applyCustomItemSnapshot(customItemSnapshot: CustomItemSnapshot?) {
        if (customItemSnapshot == null) return
        Logger.v("[DirectCall] applyCustomItemSnapshot() current custom item: $_customItems, snapshot: ${customItemSnapshot.customItems}")
        if (customItemsLastAffectedAt >= customItemSnapshot.affectedAt) {
            Logger.v("[DirectCall] applyCustomItemSnapshot() current custom item is up to date.")
            return
        }
        val newCustomItems = customItemSnapshot.customItems ?: emptyMap()
        val oldCustomItems = this.customItems
        val updatedCustomItemKeys = mutableListOf<String>()
        val deletedCustomItemKeys = oldCustomItems.keys.toMutableSet().apply {
            for (newCustomItem in newCustomItems) {
                if (contains(newCustomItem.key)) {
                    val newValue = newCustomItems[newCustomItem.key]
                    val oldValue = oldCustomItems[newCustomItem.key]
                    if (TextUtils.equals(newValue, oldValue).not()) {
                        updatedCustomItemKeys.add(newCustomItem.key)
                    }
                    remove(newCustomItem.key)
                } else {
                    updatedCustomItemKeys.add(newCustomItem.key)
                }
            }
        }

        setCustomItems(newCustomItems, customItemSnapshot.affectedAt)
        if (updatedCustomItemKeys.isNotEmpty()) dispatchEvent(DirectCallEventType.UPDATE_CUSTOM_ITEMS, updatedCustomItemKeys)
        if (deletedCustomItemKeys.isNotEmpty()) dispatchEvent(DirectCallEventType.DELETE_CUSTOM_ITEMS, deletedCustomItemKeys.toList())
    }

    /**
     * Rejects only strictly older changes: with a last value of 200, affectedAt 150 is dropped but
     * 200 is applied again. A null map sets the items back to null.
     */
    private fun setCustomItems(customItems: Map<String, String>?, affectedAt: Long) {
        if (customItemsLastAffectedAt > affectedAt) return
        this._customItems = customItems?.toMutableMap()
        customItemsLastAffectedAt = affectedAt
    }

    /**
     * Acts only when both sides list TURN_CHANGED. It stores the credential and creates or reuses
     * a client keyed by eventId, which is PREPARING if another client is ACTIVE. That client is
     * configured with the new servers and policy, and on the caller side it makes an offer. A null
     * credential is stored but configures nothing.
     */
    internal fun onTurnChangedReceived(turnCredential: TurnCredential?, eventId: String) {
        Logger.d("${tag()}onTurnChangedReceived(turnUrl: ${turnCredential?.turnUrls}, eventId: $eventId)")
        val isTurnChangedAvailable = localCapabilities.contains(Capability.TURN_CHANGED) && remoteCapabilities.contains(Capability.TURN_CHANGED)
        if (isTurnChangedAvailable.not()) {
            Logger.d("${tag()}turn_changed is not supported. local capabilities: $localCapabilities, remote capabilities: $remoteCapabilities")
            return
        }
        this.turnCredential = turnCredential

        this.turnCredential?.let { credential ->
            createOrGetPeerConnectionClient(eventId).apply {
                setConfiguration(createIceServers(), credential.transportPolicy)
                if (amICallee.not()) {
                    createOffer()
                }
            }
        }
    }

    /**
     * Replaces holdedBy and acts only on edges. Going from empty to non-empty ends screen sharing,
     * holds the media and tells internalListener. Going from non-empty to empty unholds with the
     * current local audio and video flags. From {u1} to {u1,u2} neither happens, yet the listener
     * still gets onUserHoldStatusChanged.
     */
    internal fun onHoldEvent(isLocalUser: Boolean, isUserOnHold: Boolean, holdedBy: Set<String>) {
        Logger.d("${tag()}onHoldEvent(isLocalUser: $isLocalUser, isUserOnHold: $isUserOnHold, holdedBy: $holdedBy)")
        val isOnHold = this.holdedBy.isEmpty() && holdedBy.isNotEmpty()
        val isOnUnhold = this.holdedBy.isNotEmpty() && holdedBy.isEmpty()
        this.holdedBy.clear()
        this.holdedBy.addAll(holdedBy)
        if (isOnHold) {
            stopScreenShare(null)
            activePeerConnectionClient?.hold()
            internalListener?.onCallHolded(this)
        }
        if (isOnUnhold) activePeerConnectionClient?.unhold(isLocalAudioEnabled, isLocalVideoEnabled)

        SendBirdCall.runOnThreadOption { listener?.onUserHoldStatusChanged(this, isLocalUser, isUserOnHold) }
    }

    /**
     * Log prefix: the callee side shows the local user id, the caller side shows the callId.
     */
    internal fun tag(): String {
        return if (amICallee) {
            "[DirectCall][Callee][${localUser?.userId} "
        } else {
            "[DirectCall][Caller][$callId] "
        }
    }

    /**
     * Null snapshots are ignored. Remote flags go through setters that fire events only on change.
     * The remote recording status is RECORDING exactly when the snapshot carries a recording
     * snapshot.
     */
    override fun onSnapshotReceived(directCallSnapshot: DirectCallSnapshot?) {
        if (directCallSnapshot == null) return
        isRemoteAudioEnabled = directCallSnapshot.isAudioEnabled
        isRemoteVideoEnabled = directCallSnapshot.isVideoEnabled
        applyCustomItemSnapshot(directCallSnapshot.customItemSnapshot)
        remoteRecordingStatus = if (directCallSnapshot.recordingSnapshot != null) RecordingStatus.RECORDING else RecordingStatus.NONE
    }

    /**
     * Media status and recording pushes only set properties, whose setters fire the events. Custom
     * item pushes apply only when they carry a map and a non-empty key list. Hold pushes follow
     * the relay rule of hold, adding or removing the remote user instead. Anything not matched
     * here goes to the state manager.
     */
    override fun onEvent(command: Command) {
        Logger.v("${tag()}onEvent(command: ${command.javaClass.simpleName})")

        when (command) {
            is VideoStatusPushCommand -> isRemoteVideoEnabled = command.isEnabled
            is AudioStatusPushCommand -> isRemoteAudioEnabled = command.isEnabled
            is RecordingStatusPushCommand -> remoteRecordingStatus = command.recordingStatus
            is UpdateCustomItemsPushCommand -> {
                if (command.customItems != null) {
                    if (command.updatedKeys.isNullOrEmpty().not()) {
                        setCustomItems(command.customItems, command.affectedAt)
                        dispatchEvent(DirectCallEventType.UPDATE_CUSTOM_ITEMS, command.updatedKeys)
                    }
                }
            }
            is DeleteCustomItemsPushCommand -> {
                if (command.customItems != null) {
                    if (command.deletedKeys.isNullOrEmpty().not()) {
                        setCustomItems(command.customItems, command.affectedAt)
                        dispatchEvent(DirectCallEventType.DELETE_CUSTOM_ITEMS, command.deletedKeys)
                    }
                }
            }
            is OtherDeviceDeclinedPushCommand -> stateManager.handleReceivedCommand(command.declineResponse)
            is TurnChangedPushCommand -> onTurnChangedReceived(command.turnCredential, command.eventId)
            is DialReceivedPushCommand -> {
                // The event is deduplicated in dispatchEvent, but the post-dial delay is recorded
                // on every push.
                dispatchEvent(DirectCallEventType.CALLEE_DIAL_RECEIVED)
                statsManager.setPostDialDelay()
            }
            is HoldPushCommand -> {
                wasHoldCommandRelayed = command.isRelayed
                val holdedBy = if (command.isRelayed) {
                    this.holdedBy.toMutableSet().apply {
                        if (command.isPeerOnHold) addIfNotNull(remoteUser?.userId)
                        else removeIfNotNull(remoteUser?.userId)
                    }
                } else {
                    command.holdedBy
                }
                onHoldEvent(false, command.isPeerOnHold, holdedBy.toSet())
            }
            else -> stateManager.handleReceivedCommand(command)
        }
    }

    /**
     * Copies the device set into a new mutable set before posting it to the listener.
     */
    override fun onAudioDeviceChanged(currentAudioDevice: AudioDevice?, availableAudioDevices: Set<AudioDevice>) {
        SendBirdCall.runOnThreadOption {
            Logger.i("${tag()}onAudioDeviceChanged(currentAudioDevice: $currentAudioDevice, availableAudioDevices: $availableAudioDevices)")
            listener?.onAudioDeviceChanged(this, currentAudioDevice, availableAudioDevices.toMutableSet())
        }
    }

    /**
     * Offers start with retry counter 0, and nothing is sent without a callId.
     */
    internal fun sendOffer(sdp: String, peerConnectionId: String?) {
        Logger.v("${tag()}sendOfferRequest()")
        if (ignoreInitialSdp && peerConnectionId.isNullOrEmpty()) {
            Logger.e("${tag()} offer ignored")
            return
        }
        callId?.let {
            val request = OfferRequest(it, sdp, peerConnectionId)
            sendOfferRequest(request, 0)
        }
    }

    /**
     * A failed send is logged, then retried by DirectCallImplSendOfferRequest.
     */
    internal fun sendOfferRequest(request: OfferRequest, retryCounter: Int) {
        val retry = DirectCallImplSendOfferRequest(retryCounter, this, request)
        commandSender.send(request) { command, e ->
            if (e != null) {
                Logger.e("${tag()}sendOfferRequest(retryCounter: $retryCounter) failed: ${e.message}")
            }
            retry(command, e)
        }
    }

    /**
     * Same rules as sendOffer, for the callee's answer.
     */
    internal fun sendAnswer(sdp: String, peerConnectionId: String?) {
        Logger.v("${tag()}sendAnswerRequest()")
        if (ignoreInitialSdp && peerConnectionId.isNullOrEmpty()) {
            Logger.e("${tag()} answer ignored")
            return
        }
        callId?.let {
            val request = AnswerRequest(it, sdp, peerConnectionId)
            sendAnswerRequest(request, 0)
        }
    }

    internal fun sendAnswerRequest(request: AnswerRequest, retryCounter: Int) {
        val retry = DirectCallImplSendAnswerRequest(retryCounter, this, request)
        commandSender.send(request) { command, e ->
            if (e != null) {
                Logger.e("${tag()}sendAnswerRequest(retryCounter: $retryCounter) failed: ${e.message}")
            }
            retry(command, e)
        }
    }

    /**
     * Converts the WebRTC candidate to the wire model and sends it without a reply callback.
     */
    internal fun sendCandidateRequest(candidate: IceCandidate, peerConnectionId: String?) {
        Logger.v("${tag()}sendCandidateRequest()")
        callId?.let {
            val request = CandidateRequest(it, Candidate(candidate.sdp, candidate.sdpMLineIndex, candidate.sdpMid), peerConnectionId)
            commandSender.send(request, null)
        }
    }

    /**
     * An empty array still sends a request with an empty list, provided callId is known.
     */
    internal fun sendRemoveCandidatesRequest(removeCandidates: Array<IceCandidate>, peerConnectionId: String?) {
        Logger.v("${tag()}sendRemoveCandidatesRequest()")
        val candidates = mutableListOf<Candidate>()
        for (candidate in removeCandidates) {
            candidates.add(Candidate(candidate.sdp, candidate.sdpMLineIndex, candidate.sdpMid))
        }
        callId?.let {
            val request = RemoveCandidatesRequest(it, candidates, peerConnectionId)
            commandSender.send(request, null)
        }
    }

    /**
     * Events passed to dispatchEvent. RINGING and ENDED also reach internalListener and
     * endListener respectively.
     */
    enum class DirectCallEventType {
        ESTABLISHED,
        CONNECTED,
        RECONNECTING,
        RECONNECTED,
        ENDED,
        RINGING,
        UPDATE_CUSTOM_ITEMS,
        DELETE_CUSTOM_ITEMS,
        REMOTE_VIDEO_SETTINGS_CHANGED,
        LOCAL_VIDEO_SETTINGS_CHANGED,
        REMOTE_AUDIO_SETTINGS_CHANGED,
        REMOTE_RECORDING_STATUS_CHANGED,
        CALLEE_DIAL_RECEIVED
    }

    companion object {
        /**
         * Period of the alive timer in milliseconds.
         */
        private const val ALIVE_INTERVAL: Long = 10000

        // forces relay-only transport when set
        internal var TURN_ONLY_MODE_FOR_TEST: Boolean = false

        /**
         * Maps callSummaryMeasureInterval to statsMeasureInterval and statsInterval to the stats
         * sending interval.
         */
        internal fun createDirectCall(
            context: Context,
            commandSender: CommandSender,
            soundManager: SoundManager,
            callId: String?,
            callSummaryMeasureInterval: Int,
            statsInterval: Int
        ): DirectCallImpl = DirectCallImpl(
            context,
            commandSender,
            soundManager,
            callId,
            callSummaryMeasureInterval,
            statsInterval
        )
    }

    /**
     * Restarts the current state manager's timer with the given delay.
     */
    @VisibleForTesting
    internal fun setStateTimerDelay(delay: Long) {
        stateManager.stopStateTimer()
        stateManager.startStateTimer(delay)
    }

    /**
     * Only the client that is active at this moment gets the capturer.
     */
    @VisibleForTesting
    internal fun setCustomVideoCapturer(videoCapturer: VideoCapturer?) {
        activePeerConnectionClient?.setCustomVideoCapturer(videoCapturer)
    }

    /**
     * Null and empty ids match each other, so asking for an empty id finds a client created with
     * null. The first match in creation order wins.
     */
    internal fun findPeerConnectionClientById(peerConnectionId: String?): PeerConnectionClient? = peerConnectionClients.firstOrNull { pcc ->
        (peerConnectionId.isNullOrEmpty() && pcc.peerConnectionId.isNullOrEmpty()) || peerConnectionId == pcc.peerConnectionId
    }

    internal fun findPeerConnectionClientByStatus(status: PeerConnectionClientStatus): PeerConnectionClient? = peerConnectionClients.find { it.status == status }

    /**
     * Returns an existing client for the id if there is one. A new client is ACTIVE when none is,
     * gets the active event handler and receives callOptions. Otherwise it is PREPARING, shares
     * the active client's EGL base and gets the preparing handler. Every other PREPARING client is
     * then detached, closed and marked INACTIVE.
     */
    internal fun createOrGetPeerConnectionClient(peerConnectionId: String?): PeerConnectionClient {
        Logger.d("${tag()}createPeerConnectionClient(id: $peerConnectionId)")
        return findPeerConnectionClientById(peerConnectionId) ?: kotlin.run {
            val currentActivePeerConnectionClient = activePeerConnectionClient
            val nextPeerConnectionClientStatus = if (currentActivePeerConnectionClient != null) PeerConnectionClientStatus.PREPARING else PeerConnectionClientStatus.ACTIVE

            val peerConnectionClient = PeerConnectionClient(
                context = context,
                isVideoCall = isVideoCall,
                isInitiator = !amICallee,
                status = nextPeerConnectionClientStatus,
                peerConnectionId = peerConnectionId,
                sharedEglBase = currentActivePeerConnectionClient?.eglBase
            ).apply {
                if (currentActivePeerConnectionClient != null) {
                    // drop other clients that are still preparing
                    peerConnectionClients.filter { it.status == PeerConnectionClientStatus.PREPARING && it.peerConnectionId != peerConnectionId }.forEach {
                        it.peerConnectionClientEvent = null
                        it.close()
                        it.status = PeerConnectionClientStatus.INACTIVE
                    }
                    peerConnectionClientEvent = preparingPeerConnectionClientEvent
                } else {
                    peerConnectionClientEvent = activePeerConnectionClientEvent
                }
            }

            peerConnectionClients.add(peerConnectionClient)
            if (peerConnectionClient.status === PeerConnectionClientStatus.ACTIVE) {
                setCallOptions(peerConnectionClient)
            }

            peerConnectionClient
        }
    }

    /**
     * Applied on the UI thread. Nothing happens while callOptions or the client is null.
     */
    internal fun setCallOptions(peerConnectionClient: PeerConnectionClient?) {
        SendBirdCall.runOnUIThread {
            callOptions?.let { options ->
                peerConnectionClient?.setCallOptions(options)
            }
        }
    }

    /**
     * Runs on the UI thread for the active client only. The dialing tone starts here when the
     * current state is the dialing state.
     */
    internal fun startAudioManager() {
        SendBirdCall.runOnUIThread {
            activePeerConnectionClient?.let {
                it.startAudioManager(isVideoCall) { currentAudioDevice, availableAudioDevices ->
                    // The call manager passes the change on to every ongoing call, this one included.
                    internalListener?.onCallAudioDeviceChanged(this, currentAudioDevice, availableAudioDevices)
                        ?: onAudioDeviceChanged(currentAudioDevice, availableAudioDevices)
                }
                if (stateManager.currentState is DirectCallDialingState) playSound(SendBirdCall.SoundType.DIALING)
            }
        }
    }

    /**
     * Acknowledges the dial push. It is skipped when callId is null.
     */
    internal fun sendRingingAck(deliveryInfo: DeliveryInfo, shortLivedToken: String) {
        callId?.let { callId ->
            commandSender.send(DialReceivedRequest(
                callId = callId,
                deliveryInfo = deliveryInfo,
                shortLivedToken = shortLivedToken
            ), null)
        }
    }

    /**
     * Null constraints leave the remote flags unchanged. Otherwise each assignment can fire a
     * remote settings event.
     */
    internal fun setRemoteConstraints(constraints: Constraints?) {
        constraints?.let {
            isRemoteAudioEnabled = constraints.audioConstraints
            isRemoteVideoEnabled = constraints.videoConstraints
        }
    }

    /**
     * Replays a TURN change that keeps only the last URL of the current credential, and returns
     * false when there is no credential. turnUrls must be non-empty, because last() throws on an
     * empty list. Whether the change takes effect still depends on both capability lists.
     */
    internal fun simulateTurnChanged(eventId: String): Boolean {
        Logger.d("${tag()}simulateTurnChanged(eventId: $eventId)")
        return turnCredential?.let { turnCredential ->
            onTurnChangedReceived(TurnCredential(
                turnUrls = mutableListOf(turnCredential.turnUrls.last()),
                userName = turnCredential.userName,
                password = turnCredential.password,
                transportPolicy = turnCredential.transportPolicy
            ), eventId)
            true
        } ?: false
    }

    /**
     * Swaps the sender used for later requests. statsManager keeps the sender it was built with
     * during construction.
     */
    internal fun setCustomCommandSender(commandSender: CommandSender) {
        Logger.d("${tag()}setCustomCommandSender(commandSender: $commandSender)")
        this.commandSender = commandSender
    }
}
