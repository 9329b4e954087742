/*
 * Models one two-party call on the client side: it holds the call's identity, roles, media flags,
 * custom items, recordings and end result, and forwards user actions to a DirectCallStateManager
 * and to the signaling layer through CommandSender. Construction enters a none state, then dial,
 * onDialReceived or onCancelReceivedWithoutCall replace the state manager with one that starts in
 * idle, ringing or canceled. Server pushes arrive through onEvent, which applies media, recording
 * and custom item changes here and passes other commands to the state manager. Media work goes
 * through a list of PeerConnectionClient objects, where the first one marked ACTIVE serves
 * devices, views and recording. Listener callbacks all go through dispatchEvent.
 */
package com.sendbird.calls

import android.content.Context
import android.os.Build
import android.text.TextUtils
import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting
import com.sendbird.calls.handler.CaptureVideoViewHandler
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.handler.CustomItemsHandler
import com.sendbird.calls.handler.DialHandler
import com.sendbird.calls.handler.DirectCallListener
import com.sendbird.calls.handler.RecordingStartedHandler
import com.sendbird.calls.internal.getActivePeerConnectionClientEvent
import com.sendbird.calls.internal.getPreparingPeerConnectionClientEvent
import com.sendbird.calls.internal.SoundManager
import com.sendbird.calls.internal.StatsManager
import com.sendbird.calls.internal.client.CommandSender
import com.sendbird.calls.internal.command.AcceptRequest
import com.sendbird.calls.internal.command.AliveRequest
import com.sendbird.calls.internal.command.AnswerRequest
import com.sendbird.calls.internal.command.AudioStatusPushCommand
import com.sendbird.calls.internal.command.AudioStatusRequest
import com.sendbird.calls.internal.command.BaseEndRequest
import com.sendbird.calls.internal.command.CancelPushCommand
import com.sendbird.calls.internal.command.CancelRequest
import com.sendbird.calls.internal.command.CancelResponse
import com.sendbird.calls.internal.command.CandidateRequest
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.ConnectionLostRequest
import com.sendbird.calls.internal.command.ConnectionLostResponse
import com.sendbird.calls.internal.command.DeclineRequest
import com.sendbird.calls.internal.command.DeclineResponse
import com.sendbird.calls.internal.command.DeleteCustomItemsPushCommand
import com.sendbird.calls.internal.command.DeleteCustomItemsRequest
import com.sendbird.calls.internal.command.DialPushCommand
import com.sendbird.calls.internal.command.DialReceivedRequest
import com.sendbird.calls.internal.command.DialRequest
import com.sendbird.calls.internal.command.DialResponse
import com.sendbird.calls.internal.command.EndRequest
import com.sendbird.calls.internal.command.EndResponse
import com.sendbird.calls.internal.command.NoAnswerRequest
import com.sendbird.calls.internal.command.NoAnswerResponse
import com.sendbird.calls.internal.command.OfferRequest
import com.sendbird.calls.internal.command.OtherDeviceDeclinedPushCommand
import com.sendbird.calls.internal.command.RecordingStatusPushCommand
import com.sendbird.calls.internal.command.RecordingStatusRequest
import com.sendbird.calls.internal.command.RemoveCandidatesRequest
import com.sendbird.calls.internal.command.Response
import com.sendbird.calls.internal.command.TimeoutRequest
import com.sendbird.calls.internal.command.TimeoutResponse
import com.sendbird.calls.internal.command.TurnChangedPushCommand
import com.sendbird.calls.internal.command.UnknownEndRequest
import com.sendbird.calls.internal.command.UnknownEndResponse
import com.sendbird.calls.internal.command.UpdateCustomItemsPushCommand
import com.sendbird.calls.internal.command.UpdateCustomItemsRequest
import com.sendbird.calls.internal.command.VideoStatusPushCommand
import com.sendbird.calls.internal.command.VideoStatusRequest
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
import com.sendbird.calls.internal.state.DirectCallAcceptingState
import com.sendbird.calls.internal.state.DirectCallCanceledState
import com.sendbird.calls.internal.state.DirectCallIdleState
import com.sendbird.calls.internal.state.DirectCallNoneState
import com.sendbird.calls.internal.state.DirectCallRingingState
import com.sendbird.calls.internal.state.DirectCallStateManager
import com.sendbird.calls.internal.util.isVideoCallRequired
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.internal.util.PendingStatusRequests
import java.util.ArrayList
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlin.math.max
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.VideoCapturer

/**
 * Instances come only from createDirectCall. Construction runs the init block, which prepares
 * sound, starts a stats summary, records the call id (null for a call not yet dialed) and enters
 * the none state.
 */
class DirectCall private constructor(
    private val context: Context,
    private val commandSender: CommandSender,
    private val soundManager: SoundManager,
    callId: String?,
    val statsMeasureInterval: Int,
    statsSendingInterval: Int
) {

    /**
     * Events routed through dispatchEvent. RINGING and ENDED also reach the internal
     * ringingListener and endListener, and RINGING goes only there.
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
        REMOTE_RECORDING_STATUS_CHANGED
    }

    companion object {
        /**
         * When true, setPeerConnectionClientConfiguration forces the RELAY transport policy,
         * whatever policy the TURN credential carries.
         */
        internal var TURN_ONLY_MODE_FOR_TEST = false
        /**
         * Period in milliseconds of the AliveRequest scheduled by startAliveTimer, so one
         * keepalive every 10 seconds, the first one at once.
         */
        private const val ALIVE_INTERVAL = 10000L

        /**
         * callSummaryMeasureInterval becomes statsMeasureInterval, which startStatsTimer
         * multiplies by 1000 and so treats as seconds; statsInterval becomes statsSendingInterval,
         * which is passed only to the StatsManager.
         */
        internal fun createDirectCall(
            context: Context,
            commandSender: CommandSender,
            soundManager: SoundManager,
            callId: String?,
            callSummaryMeasureInterval: Int,
            statsInterval: Int
        ): DirectCall {
            return DirectCall(
                context,
                commandSender,
                soundManager,
                callId,
                callSummaryMeasureInterval,
                statsInterval
            )
        }
    }

    /**
     * Created on first use, which is the createNewSummary call in the init block. The setters for
     * role, call id, caller, callee and the video flag mirror their values into it.
     */
    internal val statsManager: StatsManager by lazy { StatsManager(context, commandSender, statsMeasureInterval, statsSendingInterval) }

    private var listener: DirectCallListener? = null
    /**
     * Internal hooks kept apart from the public listener: endListener runs synchronously inside
     * dispatchEvent for ENDED before the public onEnded is queued, and ringingListener is the only
     * receiver of RINGING.
     */
    internal var endListener: ((call: DirectCall) -> Unit)? = null
    internal var ringingListener: ((call: DirectCall) -> Unit)? = null
    internal var audioDeviceChangeListener: ((AudioDevice, Set<AudioDevice>) -> Unit)? = null
    /**
     * Handed to the active peer connection client on each startRecording call.
     */
    internal var recordingListener: ((String?, RecordingOptions, String?, SendBirdException?) -> Unit)? = null
    /**
     * Capabilities this side advertises in dial and accept requests. TURN change handling and
     * single-URL ICE setup happen only when both this list and remoteCapabilities contain
     * TURN_CHANGED.
     */
    private val localCapabilities = listOf(Capability.TURN_CHANGED)
    /**
     * On the callee side this is filled from the dial push in onDialReceived.
     */
    internal var remoteCapabilities: List<Capability> = emptyList()
    /**
     * Null until dial or accept. sendDialRequest, sendAcceptRequest and sendPendingStatusRequests
     * return without sending while it is null.
     */
    private var callOptions: CallOptions? = null
    private var sendBirdChatOptions: SendBirdChatOptions? = null
    /**
     * Timestamp of the last applied custom item change. setCustomItems rejects strictly older
     * changes, and applyCustomItemSnapshot rejects snapshots that are not strictly newer.
     */
    private var customItemsLastAffectedAt: Long = 0L
    /**
     * Decides which user is local or remote, whether createOffer and TURN changes produce an
     * offer, the flag given to new peer connection clients, and the log tag.
     */
    internal var amICallee = false
    /**
     * Every client created for this call, in creation order. Clients closed while another one is
     * being prepared stay in the list, marked INACTIVE.
     */
    internal val peerConnectionClients: MutableList<PeerConnectionClient> = mutableListOf()
    private var turnCredential: TurnCredential? = null
    /**
     * Zero means the call has not started; getDuration, updateEndedAt and setLocalEndedCall all
     * test for that.
     */
    private var startedAt: Long = 0
    private var endedAt: Long = 0
    internal var stateManager: DirectCallStateManager
    private var statsTimer: Timer? = null
    /**
     * Holds audio or video status changes made before a call id exists; sendPendingStatusRequests
     * hands them to the command sender later.
     */
    private val pendingStatusRequests: PendingStatusRequests = PendingStatusRequests()
    /**
     * Every recorder started during the call, kept after it stops. The first one in RECORDING
     * state counts as the active one.
     */
    private val recorders = mutableListOf<Recorder>()

    /**
     * Setting the flag also informs the stats manager. dial, onDialReceived and
     * onCancelReceivedWithoutCall set it from their input, and they do so before the local video
     * flag is written.
     */
    var isVideoCall = false
        internal set(value) {
            statsManager.setVideoCall(value)
            field = value
        }

    /**
     * Replaced in startAliveTimer, because a cancelled java.util.Timer cannot schedule new tasks.
     */
    private var aliveTimer = Timer()

    private var _callId: String? = null
    /**
     * Read as a gate by startRecording and by remote video capture; both fail while it is false.
     */
    internal var isIceConnectedOnce = false
    private var myRole: DirectCallUserRole? = null
    private var caller: DirectCallUser? = null
    private var callee: DirectCallUser? = null
    /**
     * NONE while the call is ongoing. Any other value means ended, which isEnded, isOngoing,
     * getCallLog and getDuration derive from.
     */
    private var endResult = DirectCallEndResult.NONE
    private var endedBy: DirectCallUser? = null
    private var duration: Long = 0
    /**
     * All four flags start true. For an audio call setLocalVideoEnabled stores false for local
     * video, whatever value it is given.
     */
    private var isLocalVideoEnabled = true
    private var isRemoteVideoEnabled = true
    private var isLocalAudioEnabled = true
    private var isRemoteAudioEnabled = true
    /**
     * Owned by this object. getCustomItems hands out a fresh immutable copy, so callers do not see
     * later changes through it.
     */
    private var _customItems: MutableMap<String, String>? = null
    /**
     * Set by setLocalEndedCall or setEndedCall, and exposed by getCallLog only after the call has
     * ended.
     */
    private var callLog: DirectCallLog? = null
    private var localRecordingStatus = RecordingStatus.NONE
    private var remoteRecordingStatus = RecordingStatus.NONE
    /**
     * When true, offers and answers with no peer connection id are dropped by sendOfferRequest and
     * sendAnswerRequest, while those with an id still go out.
     */
    private var ignoreInitialSdp = false

    fun getMyRole() = myRole

    /**
     * A null role is stored but not passed to the stats manager. setCallId, setCaller and
     * setCallee below follow the same pattern.
     */
    private fun setMyRole(role: DirectCallUserRole?) {
        role?.let {
            statsManager.setUserRole(it)
        }
        myRole = role
    }

    fun getCallId() = _callId

    internal fun setCallId(callId: String?) {
        callId?.let {
            statsManager.setCallId(it)
        }
        _callId = callId
    }

    fun getCaller() = caller

    private fun setCaller(caller: DirectCallUser?) {
        caller?.let {
            statsManager.setCallerId(it.userId)
        }
        this.caller = caller
    }

    fun getCallee() = callee

    private fun setCallee(callee: DirectCallUser?) {
        callee?.let {
            statsManager.setCalleeId(it.userId)
        }
        this.callee = callee
    }

    fun getEndResult(): DirectCallEndResult = endResult

    /**
     * The remote recording status is cleared before endResult is written. If it was RECORDING,
     * this dispatches REMOTE_RECORDING_STATUS_CHANGED, which is not gated on the call being
     * ongoing.
     */
    private fun setEndResult(endResult: DirectCallEndResult) {
        setRemoteRecordingStatus(RecordingStatus.NONE)
        this.endResult = endResult
    }

    fun getEndedBy() = endedBy

    /**
     * Picks the record by amICallee: for example, a callee gets the callee record. Both getters
     * return null until dial, a dial push or an ended log has supplied the users.
     */
    fun getLocalUser(): DirectCallUser? = if (amICallee) callee else caller

    fun getRemoteUser(): DirectCallUser?  = if (amICallee) caller else callee

    fun getDuration(): Long {
        // A duration of 0 with a start time means elapsed time is computed live. For example,
        // startedAt 1000 and now 4500 give 3500. The max keeps a backward clock step from giving a
        // negative value. An ended call reports its stored duration instead.
        if (duration == 0L && startedAt > 0L && isOngoing()) {
            return max(System.currentTimeMillis() - startedAt, 0L)
        }

        return duration
    }

    fun isEnded() = endResult != DirectCallEndResult.NONE

    fun isOngoing() = !isEnded()

    fun isLocalVideoEnabled() = isLocalVideoEnabled

    private fun setLocalVideoEnabled(isEnabled: Boolean) {
        Logger.v("${tag()}setLocalVideoEnabled(isEnabled: $isEnabled)")
        // isVideoCall must already be set when this runs, because for an audio call the stored
        // value is false regardless of isEnabled.
        isLocalVideoEnabled = if (isVideoCall) isEnabled else false
    }

    fun isRemoteVideoEnabled() = isRemoteVideoEnabled

    private fun setRemoteVideoEnabled(isEnabled: Boolean) {
        Logger.v("${tag()}setRemoteVideoEnabled(isEnabled: $isEnabled)")
        // Only a real change dispatches an event, so repeated pushes or snapshots carrying the
        // same value stay silent.
        val isToggled = isRemoteVideoEnabled != isEnabled
        isRemoteVideoEnabled = isEnabled
        if (isToggled) {
            dispatchEvent(DirectCallEventType.REMOTE_VIDEO_SETTINGS_CHANGED)
        }
    }

    fun isLocalAudioEnabled() = isLocalAudioEnabled

    private fun setLocalAudioEnabled(isEnabled: Boolean) {
        Logger.v("${tag()}setLocalAudioEnabled(isEnabled: $isEnabled)")
        isLocalAudioEnabled = isEnabled
    }

    fun isRemoteAudioEnabled() = isRemoteAudioEnabled

    private fun setRemoteAudioEnabled(isEnabled: Boolean) {
        Logger.v("${tag()}setRemoteAudioEnabled(isEnabled: $isEnabled)")
        val isToggled = isRemoteAudioEnabled != isEnabled
        isRemoteAudioEnabled = isEnabled
        if (isToggled) {
            dispatchEvent(DirectCallEventType.REMOTE_AUDIO_SETTINGS_CHANGED)
        }
    }

    /**
     * Null when no peer connection client is active; the device getters below answer with an empty
     * set or list in that case.
     */
    fun getCurrentAudioDevice(): AudioDevice? {
        val audioDevice = getActivePeerConnectionClient()?.getCurrentAudioDevice()
        Logger.v("${tag()}getCurrentAudioDevice() => $audioDevice")
        return audioDevice
    }

    fun getAvailableAudioDevices(): Set<AudioDevice> {
        val availableAudioDevices = getActivePeerConnectionClient()?.getAvailableAudioDevices() ?: setOf()
        Logger.v("${tag()}getAvailableAudioDevices() => $availableAudioDevices")
        return availableAudioDevices
    }

    /**
     * Returns a copy, or an empty map when no items were ever set or the last change cleared them.
     */
    fun getCustomItems(): Map<String, String> {
        return _customItems?.toMap() ?: mapOf()
    }

    fun getCurrentVideoDevice(): VideoDevice? {
        val videoDevice = getActivePeerConnectionClient()?.getCurrentVideoDevice()
        Logger.v("${tag()}getCurrentVideoDevice() => $videoDevice")
        return videoDevice
    }

    fun getAvailableVideoDevices(): List<VideoDevice> {
        val availableVideoDevices = getActivePeerConnectionClient()?.getAvailableVideoDevices() ?: listOf()
        Logger.v("${tag()}getAvailableVideoDevices() => $availableVideoDevices")
        return availableVideoDevices
    }

    /**
     * Hidden until the call has ended, even if callLog was assigned earlier.
     */
    fun getCallLog(): DirectCallLog? {
        return if (isEnded()) {
            callLog
        } else {
            null
        }
    }

    @Deprecated(message = "As of 1.4.0, refer to [localRecordingStatus].")
    fun isRecording() = (getActiveRecorder() != null)

    /**
     * Recomputed from the recorders on every read, so the stored field always ends up matching
     * whether a recorder is in RECORDING state.
     */
    fun getLocalRecordingStatus(): RecordingStatus {
        localRecordingStatus = if (getActiveRecorder() != null) RecordingStatus.RECORDING else RecordingStatus.NONE
        Logger.v("${tag()}getLocalRecordingStatus() => $localRecordingStatus")
        return localRecordingStatus
    }

    fun setLocalRecordingStatus(localRecordingStatus: RecordingStatus) {
        this.localRecordingStatus = localRecordingStatus
    }

    fun getRemoteRecordingStatus(): RecordingStatus {
        Logger.v("${tag()}getRemoteRecordingStatus() => $remoteRecordingStatus")
        return remoteRecordingStatus
    }

    /**
     * Dispatches only on an actual change, so resetting NONE to NONE when a call ends is silent.
     */
    internal fun setRemoteRecordingStatus(remoteRecordingStatus: RecordingStatus) {
        if (this.remoteRecordingStatus != remoteRecordingStatus) {
            this.remoteRecordingStatus = remoteRecordingStatus
            Logger.v("${tag()}setRemoteRecordingStatus(remoteRecordingStatus: $remoteRecordingStatus) => REMOTE_RECORDING_STATUS_CHANGED")
            dispatchEvent(DirectCallEventType.REMOTE_RECORDING_STATUS_CHANGED)
        } else {
            Logger.v("${tag()}setRemoteRecordingStatus(remoteRecordingStatus: $remoteRecordingStatus)")
        }
    }

    fun setListener(listener: DirectCallListener?) {
        Logger.i("${tag()}setListener(listener: $listener)")
        this.listener = listener
    }

    /**
     * Null params fall back to an AcceptParams with defaults, and missing call options fall back
     * to a default CallOptions. The options are stored before the state manager is told to accept,
     * because sendAcceptRequest returns without sending while callOptions is null.
     */
    fun accept(params: AcceptParams?) {
        Logger.i("${tag()}accept(params: $params)")
        val acceptParams = params ?: AcceptParams()

        callOptions = acceptParams.getCallOptions() ?: CallOptions()
        setLocalVideoEnabled(callOptions!!.getVideoEnabled())
        setLocalAudioEnabled(callOptions!!.getAudioEnabled())
        stateManager.accept()
        statsManager.setCallSetupStartedTime()
    }

    /**
     * Delegates to the current state through the state manager; no field is changed here directly.
     */
    fun end() {
        Logger.i("${tag()}end()")
        stateManager.end()
    }

    /**
     * Does nothing for an audio call or without an active client. The local flag is not changed
     * here; sendLocalVideoStatus reads the real state from the peer connection.
     */
    fun stopVideo() {
        Logger.i("${tag()}stopVideo()")
        if (isVideoCall) {
            getActivePeerConnectionClient()?.setVideoEnabled(false, false)
        }
    }

    fun startVideo() {
        Logger.i("${tag()}startVideo()")
        if (isVideoCall) {
            getActivePeerConnectionClient()?.setVideoEnabled(true, false)
        }
    }

    /**
     * Returns false and changes nothing when there is no active client or the client does not
     * apply the change. On success the new state goes to the server at once if the call id is
     * known, and otherwise waits in pendingStatusRequests.
     */
    fun muteMicrophone(): Boolean {
        Logger.i("${tag()}muteMicrophone()")
        val isApplied = getActivePeerConnectionClient()?.setAudioEnabled(false) ?: false
        if (isApplied) {
            setLocalAudioEnabled(false)
            // The status request needs a call id, which a caller only gets once the dial has been
            // answered.
            _callId?.let { commandSender.send(AudioStatusRequest(it, false), null) }
                ?: pendingStatusRequests.setLocalAudioEnabled(false)
        }
        return isApplied
    }

    fun unmuteMicrophone(): Boolean {
        Logger.i("${tag()}unmuteMicrophone()")
        val isApplied = getActivePeerConnectionClient()?.setAudioEnabled(true) ?: false
        if (isApplied) {
            setLocalAudioEnabled(true)
            _callId?.let { commandSender.send(AudioStatusRequest(it, true), null) }
                ?: pendingStatusRequests.setLocalAudioEnabled(true)
        }
        return isApplied
    }

    /**
     * The lookup of the active client happens when the runOnUIThread task runs. If none is active
     * then, the handler is not invoked.
     */
    fun selectAudioDevice(audioDevice: AudioDevice, handler: CompletionHandler?) {
        Logger.i("${tag()}selectAudioDevice(audioDevice: $audioDevice, handler: $handler)")
        SendBirdCall.runOnUIThread {
            getActivePeerConnectionClient()?.selectAudioDevice(audioDevice, handler)
        }
    }

    /**
     * The wrapper lets a null handler pass through. Without an active client the handler gets an
     * error instead, through runOnThreadOption.
     */
    fun selectVideoDevice(videoDevice: VideoDevice, handler: CompletionHandler?) {
        Logger.i("${tag()}selectVideoDevice(videoDevice: $videoDevice, handler: $handler)")
        val client = getActivePeerConnectionClient()
        if (client != null) {
            client.switchCamera(videoDevice, CompletionHandler { e -> handler?.onResult(e) })
        } else {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(SendBirdException("There is no active call."))
            }
        }
    }

    /**
     * Unlike selectVideoDevice, this also rejects a call that has already ended.
     */
    fun switchCamera(handler: CompletionHandler?) {
        Logger.v("${tag()}switchCamera(handler: $handler)")
        val client = getActivePeerConnectionClient()
        if (client == null || isEnded()) {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(SendBirdException("There is no active call."))
            }
            return
        }

        client.switchCamera(CompletionHandler { e -> handler?.onResult(e) })
    }

    /**
     * The checks run in order, and each failure reports through the handler and returns: API
     * level, ICE connected at least once, no recorder already in RECORDING state, and a video-only
     * recording type on an audio call. On success the recorder is kept, the server is told
     * RECORDING, and the handler gets the recording id. A missing call id or a null recorder gives
     * a generic error, and a SendBirdException thrown while starting goes to the handler.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun startRecording(options: RecordingOptions, handler: RecordingStartedHandler?) {
        Logger.i("${tag()}startRecording(options: $options, handler: $handler)")
        // @RequiresApi only informs lint, so this runtime check is what handles older devices at
        // run time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            SendBirdCall.runOnThreadOption {
                handler?.onRecordingStarted(null, SendBirdException("Recording requires API level 18 or higher."))
            }
            return
        }

        if (!isIceConnectedOnce) {
            SendBirdCall.runOnThreadOption {
                handler?.onRecordingStarted(null, SendBirdException("The call is not connected yet."))
            }
            return
        }

        val isRecording = recorders.any { it.getState() == Recorder.State.RECORDING }
        if (isRecording) {
            SendBirdCall.runOnThreadOption {
                handler?.onRecordingStarted(null, SendBirdException("Recording is already in progress."))
            }
            return
        }

        // For example, a recording type that needs video fails here on an audio call, before any
        // peer connection work.
        if (options.recordingType.isVideoCallRequired() && !isVideoCall) {
            SendBirdCall.runOnThreadOption {
                handler?.onRecordingStarted(null, SendBirdException("This recording type requires a video call."))
            }
            return
        }

        try {
            val callId = _callId
            // A recorder is requested only when a call id exists, because that id goes into the
            // status request sent next.
            val recorder = if (callId != null) getActivePeerConnectionClient()?.startRecording(callId, options, recordingListener) else null
            if (callId != null && recorder != null) {
                recorders.add(recorder)
                commandSender.send(RecordingStatusRequest(callId, recorder.getRecordingId(), recorder.getRecordingOptions().recordingType, RecordingStatus.RECORDING), null)
                SendBirdCall.runOnThreadOption {
                    Logger.i("${tag()}startRecording() => recordingId: ${recorder.getRecordingId()}")
                    handler?.onRecordingStarted(recorder.getRecordingId(), null)
                }
            } else {
                SendBirdCall.runOnThreadOption {
                    handler?.onRecordingStarted(null, SendBirdException("Recording could not be started."))
                }
            }
        } catch (e: SendBirdException) {
            SendBirdCall.runOnThreadOption {
                Logger.e("${tag()}startRecording() failed: ${e.message}")
                handler?.onRecordingStarted(null, e)
            }
        }
    }

    /**
     * Asks the active client to stop, then stops the first recorder found in RECORDING state and
     * reports NONE for it. Returns false when no recorder was recording.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun stopRecording(recordingId: String): Boolean {
        Logger.i("${tag()}stopRecording(recordingId: $recordingId)")
        getActivePeerConnectionClient()?.stopRecording()

        val recorder = getActiveRecorder()
        return if (recorder != null) {
            recorder.stop()
            commandSender.send(RecordingStatusRequest(recorder.getCallId(), recorder.getRecordingId(), recorder.getRecordingOptions().recordingType, RecordingStatus.NONE), null)
            true
        } else {
            false
        }
    }

    /**
     * The view is attached through runOnUIThread. If no client is active when the task runs, the
     * view is not attached; the remote view setter behaves the same way.
     */
    fun setLocalVideoView(videoView: SendBirdVideoView?) {
        Logger.i("${tag()}setLocalVideoView(videoView: $videoView)")
        SendBirdCall.runOnUIThread { getActivePeerConnectionClient()?.setLocalVideoView(videoView) }
    }

    fun setRemoteVideoView(videoView: SendBirdVideoView?) {
        Logger.i("${tag()}setRemoteVideoView(videoView: $videoView)")
        SendBirdCall.runOnUIThread { getActivePeerConnectionClient()?.setRemoteVideoView(videoView) }
    }

    /**
     * Fails locally before a call id exists. The local map is not edited here: it changes when an
     * UpdateCustomItemsPushCommand or a snapshot is applied. The handler gets the items held when
     * the response callback runs and null for the second argument.
     */
    fun updateCustomItems(customItems: Map<String, String>, handler: CustomItemsHandler?) {
        Logger.i("${tag()}updateCustomItems(customItems: $customItems, handler: $handler)")
        val callId = _callId
        if (callId == null) {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(null, null, SendBirdException("The call has no call id yet."))
            }
            return
        }

        val request = UpdateCustomItemsRequest(callId, customItems)
        commandSender.send(request) { _, e ->
            SendBirdCall.runOnThreadOption { handler?.onResult(getCustomItems(), null, e) }
        }
    }

    /**
     * Null keys are passed through to the request unchanged; deleteAllCustomItems relies on that.
     */
    fun deleteCustomItems(customItemKeys: Set<String>?, handler: CustomItemsHandler?) {
        Logger.i("${tag()}deleteCustomItems(customItemKeys: $customItemKeys, handler: $handler)")
        val callId = _callId
        if (callId == null) {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(null, null, SendBirdException("The call has no call id yet."))
            }
            return
        }

        val request = DeleteCustomItemsRequest(callId, customItemKeys)
        commandSender.send(request) { _, e ->
            SendBirdCall.runOnThreadOption { handler?.onResult(getCustomItems(), null, e) }
        }
    }

    fun deleteAllCustomItems(handler: CustomItemsHandler?) {
        Logger.i("${tag()}deleteAllCustomItems(handler: $handler)")
        deleteCustomItems(null, handler)
    }

    fun captureLocalVideoView(handler: CaptureVideoViewHandler?) {
        Logger.i("${tag()}captureLocalVideoView(handler: $handler)")
        captureVideoView(true, handler)
    }

    fun captureRemoteVideoView(handler: CaptureVideoViewHandler?) {
        Logger.i("${tag()}captureRemoteVideoView(handler: $handler)")
        captureVideoView(false, handler)
    }

    /**
     * Local capture needs only a video call, while remote capture also needs ICE to have connected
     * once. Without an active client the handler is not invoked.
     */
    private fun captureVideoView(isLocal: Boolean, handler: CaptureVideoViewHandler?) {
        if (!isVideoCall) {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(null, SendBirdException("The call is not a video call."))
            }
            return
        }

        // The remote frame exists only after a connection, hence the extra gate for remote
        // capture.
        if (!isLocal && !isIceConnectedOnce) {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(null, SendBirdException("The call is not connected yet."))
            }
            return
        }

        getActivePeerConnectionClient()?.captureVideoView(isLocal, handler)
    }

    /**
     * Below API 18 the recorder list is not consulted at all, and the answer is always null.
     */
    internal fun getActiveRecorder(): Recorder? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            recorders.firstOrNull { it.getState() == Recorder.State.RECORDING }
        } else {
            null
        }
    }

    /**
     * Reads the real video state from the active peer connection, reports it to the server or
     * keeps it pending without a call id, updates the local flag, and dispatches
     * LOCAL_VIDEO_SETTINGS_CHANGED even when nothing changed. Nothing happens without an active
     * client.
     */
    internal fun sendLocalVideoStatus() {
        getActivePeerConnectionClient()?.let {
            val isEnabled = it.getPeerConnection().isVideoEnabled()

            _callId?.let { callId -> commandSender.send(VideoStatusRequest(callId, isEnabled), null) }
                ?: pendingStatusRequests.setLocalVideoEnabled(isEnabled)
            setLocalVideoEnabled(isEnabled)
            dispatchEvent(DirectCallEventType.LOCAL_VIDEO_SETTINGS_CHANGED)
        }
    }

    /**
     * The sound manager and a fresh stats summary are set up before setCallId passes the id to the
     * stats manager, and a none state manager is assigned here so that stateManager holds a value
     * from construction on.
     */
    init {
        Logger.v("[DirectCall] DirectCall(callId: $callId)")
        initSoundManager()
        statsManager.createNewSummary()
        setCallId(callId)

        stateManager = DirectCallStateManager(this, DirectCallNoneState())
        stateManager.onCreate()
    }

    /**
     * Caller path. All fields are filled and the local flags applied before a new state manager
     * starting in idle replaces the none one and runs onCreate. isVideoCall is set first, so an
     * audio call ends up with local video false. At this point the callee is known only by its id.
     */
    internal fun dial(currentUser: User, params: DialParams, dialHandler: DialHandler?) {
        Logger.v("[DirectCall] dial()")
        isVideoCall = params.isVideoCall()

        amICallee = false
        setMyRole(DirectCallUserRole.CALLER)
        callOptions = params.getCallOptions()
        sendBirdChatOptions = params.getSendBirdChatOptions()
        _customItems = params.getCustomItems()?.toMutableMap()
        setCaller(DirectCallUser(currentUser, DirectCallUserRole.CALLER))
        setCallee(DirectCallUser(User(params.getCalleeId(), null, null, null, false), DirectCallUserRole.CALLEE))
        setLocalVideoEnabled(params.getCallOptions().getVideoEnabled())
        setLocalAudioEnabled(params.getCallOptions().getAudioEnabled())

        stateManager = DirectCallStateManager(this, DirectCallIdleState(params.getCalleeId(), dialHandler))
        stateManager.onCreate()
        statsManager.setDialTime()
    }

    /**
     * Callee path: copies the users, video flag, custom items and capabilities from the push,
     * applies the caller's audio and video constraints as the remote flags, and enters ringing
     * with the push's TURN credential.
     */
    internal fun onDialReceived(command: DialPushCommand) {
        Logger.v("[DirectCall] onDialReceived()")
        isVideoCall = command.isVideoCall()
        amICallee = true
        setMyRole(DirectCallUserRole.CALLEE)
        setCaller(command.getCaller())
        setCallee(command.getCallee())
        _customItems = command.getCustomItems()?.toMutableMap()
        setRemoteConstraints(command.getConstraints())
        remoteCapabilities = command.getCapabilities()
        stateManager = DirectCallStateManager(this, DirectCallRingingState(command.getTurnCredential()))
        stateManager.onCreate()

        val deliveryType = command.getDeliveryInfo()
        val ringingToken = command.getShortLivedToken()
        // The ringing ack needs both delivery info and a short-lived token. sendRingingAck also
        // drops it if the call id is still unknown.
        if (deliveryType != null && ringingToken != null) {
            sendRingingAck(deliveryType, ringingToken)
        }
    }

    /**
     * Builds an already-ended call for a cancel push. The users and the video flag come from the
     * ended log when there is one, then setEndedCall marks the call CANCELED and the canceled
     * state is entered. setEndedCall writes caller and callee again from the log, which makes them
     * null when there is no log.
     */
    internal fun onCancelReceivedWithoutCall(command: CancelPushCommand) {
        Logger.v("[DirectCall] onCancelReceivedWithoutCall()")
        command.getEndedCallLog()?.let {
            isVideoCall = it.isVideoCall()
            setCaller(it.getCaller())
            setCallee(it.getCallee())
        }

        setEndedCall(DirectCallEndResult.CANCELED, command.getEndedCallLog())
        amICallee = true
        setMyRole(DirectCallUserRole.CALLEE)
        stateManager = DirectCallStateManager(this, DirectCallCanceledState())
        stateManager.onCreate()
    }

    /**
     * Nothing is sent until call options exist. The options' audio and video flags are passed
     * together with the current call id, which may still be null.
     */
    internal fun sendPendingStatusRequests() {
        val callOptions = this.callOptions ?: return
        pendingStatusRequests.send(
            commandSender,
            callId = _callId,
            isVideoEnabled = callOptions.getVideoEnabled(),
            isAudioEnabled = callOptions.getAudioEnabled()
        )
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

    internal fun updateStartedAt() {
        Logger.v("${tag()}updateStartedAt()")
        startedAt = System.currentTimeMillis()
    }

    /**
     * Duration is computed only when the call has started. For example, a start of 10000 and an
     * end of 25000 give 15000, and a backward clock step gives 0. Without a start, duration keeps
     * its earlier value.
     */
    internal fun updateEndedAt() {
        endedAt = System.currentTimeMillis()
        if (startedAt > 0) {
            duration = max(endedAt - startedAt, 0L)
        }
        Logger.v("${tag()}updateEndedAt() => duration: ${getDuration()}")
    }

    /**
     * Any running timer is cancelled first, so repeated calls leave a single schedule. The first
     * alive goes out immediately and then one every 10 seconds; ticks that run before a call id
     * exists send nothing.
     */
    internal fun startAliveTimer() {
        Logger.v("${tag()}startAliveTimer($ALIVE_INTERVAL)")
        aliveTimer.cancel()
        aliveTimer = Timer()
        aliveTimer.schedule(object : TimerTask() {
            override fun run() {
                _callId?.let { commandSender.send(AliveRequest(it), null) }
            }
        }, 0, ALIVE_INTERVAL)
    }

    internal fun stopAliveTimer() {
        Logger.v("${tag()}stopAliveTimer()")
        aliveTimer.cancel()
    }

    /**
     * Returns without sending while callOptions is null. The request carries the custom items and
     * the local capabilities, so the other side can learn that TURN_CHANGED is supported.
     */
    internal fun sendDialRequest(calleeId: String) {
        Logger.v("${tag()}sendDialRequest(calleeId: $calleeId)")
        val callOptions = this.callOptions ?: return
        val request = DialRequest(
            calleeId,
            isVideoCall,
            callOptions.getAudioEnabled(),
            callOptions.getVideoEnabled(),
            _customItems,
            localCapabilities,
            sendBirdChatOptions
        )
        // Any failure becomes an empty DialResponse carrying the error, so the state manager
        // handles success and failure through the same entry point.
        commandSender.send(request) { response, e ->
            if (response != null && e == null) {
                stateManager.handleReceivedCommand(response)
            } else {
                stateManager.handleReceivedCommand(DialResponse(), e)
            }
        }
    }

    /**
     * Dropped silently when there is no call id.
     */
    internal fun sendRingingAck(deliveryInfo: DeliveryInfo, shortLivedToken: String) {
        val callId = _callId ?: return
        commandSender.send(DialReceivedRequest(callId, deliveryInfo, shortLivedToken), null)
    }

    /**
     * Requires both call options and a call id. A successful response goes to the state manager,
     * while a failure is only logged.
     */
    internal fun sendAcceptRequest() {
        Logger.v("${tag()}sendAcceptRequest()")
        val callOptions = this.callOptions ?: return
        val callId = _callId ?: return
        val request = AcceptRequest(
            callId,
            callOptions.getAudioEnabled(),
            callOptions.getVideoEnabled(),
            localCapabilities
        )
        commandSender.send(request) { response, e ->
            if (response != null && e == null) {
                stateManager.handleReceivedCommand(response)
            } else {
                Logger.e("${tag()}sendAcceptRequest() failed: ${e?.message}")
            }
        }
    }

    /**
     * The local end result and the call log are recorded before the request leaves, so the call
     * reads as ended even if the server never replies.
     */
    internal fun sendBaseEndRequest(request: BaseEndRequest) {
        Logger.v("${tag()}sendBaseEndRequest() ${request.javaClass.simpleName}")
        setLocalEndedCall(request.getEndResult())
        commandSender.send(request) { response, e ->
            if (response != null && e == null) {
                stateManager.handleReceivedCommand(response)
            } else {
                // On failure, an empty response of the type matching the request is built and
                // handed to the state manager with the error. For example, a failed DeclineRequest
                // becomes a DeclineResponse. Any other request type gets no response.
                val mockResponse: Response? = when (request) {
                    is CancelRequest -> {
                        CancelResponse()
                    }

                    is DeclineRequest -> {
                        DeclineResponse()
                    }

                    is NoAnswerRequest -> {
                        NoAnswerResponse()
                    }

                    is EndRequest -> {
                        EndResponse()
                    }

                    is UnknownEndRequest -> {
                        UnknownEndResponse()
                    }

                    is TimeoutRequest -> {
                        TimeoutResponse()
                    }

                    is ConnectionLostRequest -> {
                        ConnectionLostResponse()
                    }

                    else -> null
                }

                if (mockResponse != null) {
                    stateManager.handleReceivedCommand(mockResponse, e)
                }
            }
        }
    }

    /**
     * Only the caller side creates offers here; the callee answers instead.
     */
    internal fun createOffer(isIceRestart: Boolean) {
        Logger.v("${tag()}createOffer(isIceRestart: $isIceRestart)")
        if (!amICallee) getActivePeerConnectionClient()?.createOffer()
    }

    /**
     * Null or empty SDP is ignored. The target client is looked up by peer connection id and
     * created if it is missing, so a description for a new id starts a new client, PREPARING if
     * another one is active.
     */
    internal fun setRemoteDescription(type: SessionDescription.Type, sdp: String?, peerConnectionId: String?) {
        Logger.d("${tag()}setRemoteDescription(type: ${type.canonicalForm()})")
        if (sdp != null && sdp.isNotEmpty()) {
            val sessionDescription = SessionDescription(type, sdp)
            val pcc = findPeerConnectionClientById(peerConnectionId) ?: createOrGetPeerConnectionClient(peerConnectionId)
            pcc.setRemoteDescription(sessionDescription)
        }
    }

    /**
     * Same lookup-or-create rule as setRemoteDescription; the candidate removal below uses it too.
     */
    internal fun addRemoteIceCandidate(candidate: IceCandidate, peerConnectionId: String?) {
        val pcc = findPeerConnectionClientById(peerConnectionId) ?: createOrGetPeerConnectionClient(peerConnectionId)
        pcc.addRemoteIceCandidate(candidate)
    }

    internal fun removeRemoteIceCandidates(iceCandidates: Array<IceCandidate>, peerConnectionId: String?) {
        val pcc = findPeerConnectionClientById(peerConnectionId) ?: createOrGetPeerConnectionClient(peerConnectionId)
        pcc.removeRemoteIceCandidates(iceCandidates)
    }

    /**
     * Both failure paths record a local end first and then close; abort records CANCELED.
     */
    internal fun onDialFailed() {
        Logger.v("${tag()}onDialFailed()")
        setLocalEndedCall(DirectCallEndResult.DIAL_FAILED)
        close()
    }

    internal fun abort() {
        Logger.v("${tag()}abort()")
        setLocalEndedCall(DirectCallEndResult.CANCELED)
        close()
    }

    /**
     * Closes the active client, or tells the state manager when there is none, then stops every
     * recording in progress and reports NONE for each one.
     */
    internal fun close() {
        Logger.v("${tag()}close()")
        closePeerConnectionClient()
        // Recording cleanup is skipped below API 18, matching getActiveRecorder, which reports no
        // recorder there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            recorders.filter { it.getState() == Recorder.State.RECORDING }.forEach {
                it.stop()
                commandSender.send(RecordingStatusRequest(it.getCallId(), it.getRecordingId(), it.getRecordingOptions().recordingType, RecordingStatus.NONE), null)
            }
        }
    }

    internal fun setCallUser(caller: DirectCallUser?, callee: DirectCallUser?) {
        setCaller(caller)
        setCallee(callee)
    }

    /**
     * Any previous timer is stopped first. statsMeasureInterval is in seconds: for example, 5
     * polls WebRTC stats every 5000 ms, starting at once. The StatsManager itself receives the
     * stats. A zero or negative interval makes Timer.schedule throw IllegalArgumentException.
     */
    internal fun startStatsTimer(isReconnected: Boolean) {
        stopStatsTimer()
        statsManager.isReconnected = isReconnected
        statsTimer = Timer()
        statsTimer?.schedule(object : TimerTask() {
            override fun run() {
                getActivePeerConnectionClient()?.getPeerConnection()?.getStats(statsManager)
            }
        }, 0, statsMeasureInterval * 1000L)
    }

    internal fun stopStatsTimer() {
        if (statsTimer != null) {
            statsTimer?.cancel()
            statsTimer = null
        }
    }

    //region Event handler
    internal fun dispatchEvent(type: DirectCallEventType) {
        dispatchEvent(type, null)
    }

    /**
     * RINGING goes only to ringingListener, synchronously, and returns. ENDED first calls
     * endListener synchronously and then queues the public onEnded. Each public callback is posted
     * through runOnThreadOption, so state such as isOngoing is read when the task runs. Custom
     * item and media settings events reach the listener only while the call is ongoing at that
     * moment; the connection, reconnect, ended and remote recording events are not gated that way.
     */
    private fun dispatchEvent(type: DirectCallEventType, customItemKeys: List<String>?) {
        Logger.v("${tag()}dispatchEvent(type: $type), mListener = $listener")
        if (type == DirectCallEventType.RINGING) {
            ringingListener?.invoke(this)
            return
        }

        // ENDED falls through to the when below after the internal hook, unlike RINGING.
        if (type == DirectCallEventType.ENDED) {
            endListener?.invoke(this)
        }

        when (type) {
            DirectCallEventType.ESTABLISHED -> {
                SendBirdCall.runOnThreadOption {
                    Logger.i("${tag()}onEstablished()")
                    listener?.onEstablished(this)
                }
            }

            DirectCallEventType.CONNECTED -> {
                SendBirdCall.runOnThreadOption {
                    Logger.i("${tag()}onConnected()")
                    listener?.onConnected(this)
                }
            }

            DirectCallEventType.RECONNECTING -> {
                SendBirdCall.runOnThreadOption {
                    Logger.i("${tag()}onReconnecting()")
                    listener?.onReconnecting(this)
                }
            }

            DirectCallEventType.RECONNECTED -> {
                SendBirdCall.runOnThreadOption {
                    Logger.i("${tag()}onReconnected()")
                    listener?.onReconnected(this)
                }
            }

            DirectCallEventType.ENDED -> {
                SendBirdCall.runOnThreadOption {
                    // The log level depends on the end result: failures are logged as errors, a
                    // timeout as a warning, and every other result as info. The listener call is
                    // the same for all of them.
                    when(getEndResult()) {
                        DirectCallEndResult.CONNECTION_LOST,
                        DirectCallEndResult.UNKNOWN,
                        DirectCallEndResult.DIAL_FAILED,
                        DirectCallEndResult.ACCEPT_FAILED -> {
                            Logger.e("${tag()}onEnded() => ${getEndResult().toString().uppercase(Locale.getDefault())}")
                        }
                        DirectCallEndResult.TIMED_OUT -> {
                            Logger.w("${tag()}onEnded() => ${getEndResult().toString().uppercase(Locale.getDefault())}")
                        }
                        else -> {
                            Logger.i("${tag()}onEnded() => ${getEndResult().toString().uppercase(Locale.getDefault())}")
                        }
                    }
                    listener?.onEnded(this)
                }
            }

            DirectCallEventType.UPDATE_CUSTOM_ITEMS -> {
                SendBirdCall.runOnThreadOption {
                    Logger.i("${tag()}onCustomItemsUpdated()")
                    if (isOngoing()) {
                        listener?.onCustomItemsUpdated(this, customItemKeys ?: listOf())
                    }
                }
            }

            DirectCallEventType.DELETE_CUSTOM_ITEMS -> {
                SendBirdCall.runOnThreadOption {
                    Logger.i("${tag()}onCustomItemsDeleted()")
                    if (isOngoing()) {
                        listener?.onCustomItemsDeleted(this, customItemKeys ?: listOf())
                    }
                }
            }

            DirectCallEventType.REMOTE_VIDEO_SETTINGS_CHANGED -> {
                SendBirdCall.runOnThreadOption {
                    Logger.i("${tag()}onRemoteVideoSettingsChanged(isEnabled: ${isRemoteVideoEnabled()})")
                    if (isOngoing()) {
                        listener?.onRemoteVideoSettingsChanged(this)
                    }
                }
            }

            DirectCallEventType.LOCAL_VIDEO_SETTINGS_CHANGED -> {
                SendBirdCall.runOnThreadOption {
                    Logger.i("${tag()}onLocalVideoSettingsChanged(isEnabled: ${isLocalVideoEnabled()})")
                    if (isOngoing()) {
                        listener?.onLocalVideoSettingsChanged(this)
                    }
                }
            }

            DirectCallEventType.REMOTE_AUDIO_SETTINGS_CHANGED -> {
                SendBirdCall.runOnThreadOption {
                    Logger.i("${tag()}onRemoteAudioSettingsChanged(isEnabled: ${isRemoteAudioEnabled()})")
                    if (isOngoing()) {
                        listener?.onRemoteAudioSettingsChanged(this)
                    }
                }
            }

            DirectCallEventType.REMOTE_RECORDING_STATUS_CHANGED -> {
                SendBirdCall.runOnThreadOption {
                    Logger.i("${tag()}onRemoteRecordingStatusChanged(remoteRecordingStatus: ${getRemoteRecordingStatus()})")
                    listener?.onRemoteRecordingStatusChanged(this)
                }
            }

            else -> {}
        }
    }
    //endregion

    internal fun sendOfferRequest(sdp: String, peerConnectionId: String?) {
        Logger.v("${tag()}sendOfferRequest()")

        // With ignoreInitialSdp set, SDP for the connection that has no id is dropped, while SDP
        // for a connection with an id, such as one keyed by an event id in onTurnChangedReceived,
        // still goes out. sendAnswerRequest applies the same rule.
        if (ignoreInitialSdp && peerConnectionId.isNullOrEmpty()) {
            Logger.e("${tag()} offer ignored")
            return
        }

        // Without a call id the offer is dropped rather than queued; answers and candidates behave
        // the same way.
        _callId?.let { callId ->
            commandSender.send(OfferRequest(callId, sdp, peerConnectionId), null)
        }
    }

    internal fun sendAnswerRequest(sdp: String, peerConnectionId: String?) {
        Logger.v("${tag()}sendAnswerRequest()")

        if (ignoreInitialSdp && peerConnectionId.isNullOrEmpty()) {
            Logger.e("${tag()} answer ignored")
            return
        }

        _callId?.let { callId ->
            commandSender.send(AnswerRequest(callId, sdp, peerConnectionId), null)
        }
    }

    internal fun sendCandidateRequest(candidate: IceCandidate, peerConnectionId: String?) {
        Logger.v("${tag()}sendCandidateRequest()")
        _callId?.let { callId ->
            commandSender.send(
                CandidateRequest(
                    callId = callId,
                    candidate = Candidate(candidate.sdp, candidate.sdpMLineIndex, candidate.sdpMid),
                    peerConnectionId = peerConnectionId
                ),
                null
            )
        }
    }

    internal fun sendRemoveCandidatesRequest(removeCandidates: Array<IceCandidate>, peerConnectionId: String?) {
        Logger.v("${tag()}sendRemoveCandidatesRequest()")

        // Each WebRTC candidate is copied field by field into the wire Candidate model before the
        // call id check, so the list is built even when nothing is sent.
        val candidates = mutableListOf<Candidate>()
        for (candidate in removeCandidates) {
            candidates.add(Candidate(candidate.sdp, candidate.sdpMLineIndex, candidate.sdpMid))
        }

        _callId?.let { callId ->
            commandSender.send(
                RemoveCandidatesRequest(
                    callId = callId,
                    candidates = candidates,
                    peerConnectionId = peerConnectionId
                ),
                null
            )
        }
    }

    /**
     * Null constraints leave both remote flags untouched. Otherwise audio is applied before video,
     * and each one dispatches only on a change.
     */
    internal fun setRemoteConstraints(constraints: Constraints?) {
        constraints?.let {
            setRemoteAudioEnabled(it.getAudioConstraints())
            setRemoteVideoEnabled(it.getVideoConstraints())
        }
    }

    /**
     * Null and empty ids count as the same unnamed connection: for example, id null matches a
     * client whose id is empty. Other ids must be equal. The first match in creation order wins.
     */
    internal fun findPeerConnectionClientById(id: String?): PeerConnectionClient? {
        return peerConnectionClients.firstOrNull {
            (id.isNullOrEmpty() && it.getPeerConnectionId().isNullOrEmpty()) || id == it.getPeerConnectionId()
        }
    }

    internal fun getActivePeerConnectionClient(): PeerConnectionClient? {
        return findPeerConnectionClientByStatus(PeerConnectionClientStatus.ACTIVE)
    }

    /**
     * Returns the first client in list order with that status; getActivePeerConnectionClient is
     * this lookup with ACTIVE.
     */
    internal fun findPeerConnectionClientByStatus(status: PeerConnectionClientStatus): PeerConnectionClient? {
        return peerConnectionClients.firstOrNull { it.getStatus() == status }
    }

    /**
     * Returns an existing client with this id; otherwise it creates one. The third constructor
     * argument is !amICallee, true on the caller side, and a new client reuses the active client's
     * eglBase when there is one.
     */
    internal fun createOrGetPeerConnectionClient(id: String?): PeerConnectionClient {
        Logger.d("${tag()}createPeerConnectionClient(id: $id)")
        val pcc = findPeerConnectionClientById(id)
        if (pcc != null) return pcc
        val activePcc = getActivePeerConnectionClient()
        // The first client of a call becomes ACTIVE, and any later one starts as PREPARING beside
        // the active client.
        val initialStatus = if (activePcc != null) PeerConnectionClientStatus.PREPARING else PeerConnectionClientStatus.ACTIVE
        val newPcc = PeerConnectionClient(
            context,
            isVideoCall,
            !amICallee,
            initialStatus,
            id,
            activePcc?.eglBase
        )
        // While an active client exists, any other PREPARING client with a different id is
        // detached from events, closed and marked INACTIVE, and the new one gets the preparing
        // event handler.
        if (activePcc != null) {
            peerConnectionClients.iterator().forEach {
                if (it.getStatus() == PeerConnectionClientStatus.PREPARING &&
                    it.getPeerConnectionId() != id) {
                    it.setPeerConnectionClientEvent(null)
                    it.close()
                    it.setStatus(PeerConnectionClientStatus.INACTIVE)
                }
            }
            newPcc.setPeerConnectionClientEvent(getPreparingPeerConnectionClientEvent())
        } else {
            newPcc.setPeerConnectionClientEvent(getActivePeerConnectionClientEvent())
        }
        peerConnectionClients.add(newPcc)
        // Call options go only to a client created ACTIVE; a PREPARING client does not receive
        // them here.
        if (newPcc.getStatus() == PeerConnectionClientStatus.ACTIVE) {
            setCallOptions(newPcc)
        }

        return newPcc
    }

    /**
     * The options are applied through runOnUIThread, and the current callOptions value is read
     * when that task runs.
     */
    internal fun setCallOptions(peerConnectionClient: PeerConnectionClient?) {
        SendBirdCall.runOnUIThread {
            peerConnectionClient?.setCallOptions(callOptions)
        }
    }

    internal fun startAudioManager() {
        SendBirdCall.runOnUIThread {
            getActivePeerConnectionClient()?.startAudioManager()
        }
    }

    /**
     * Returns an empty list without a credential or when the credential has no TURN URLs. When
     * both sides support TURN_CHANGED, only the first URL is used, so three URLs give one server;
     * otherwise every URL becomes a server with the same username and password.
     */
    private fun createIceServers(): List<PeerConnection.IceServer> {
        return mutableListOf<PeerConnection.IceServer>().apply {
            if (turnCredential != null) {
                val turnUsername = turnCredential!!.getUserName()
                val turnPassword = turnCredential!!.getPassword()
                val turnUrls = turnCredential!!.getTurnUrls()
                // Capability support is recomputed on each build because remoteCapabilities can be
                // replaced after construction.
                val isTurnChangedAvailable = (localCapabilities.contains(Capability.TURN_CHANGED) &&
                        remoteCapabilities.contains(Capability.TURN_CHANGED))
                if (turnUrls.isNotEmpty()) {
                    if (isTurnChangedAvailable) {
                        val turnServer = PeerConnection.IceServer.builder(turnUrls.first())
                            .setUsername(turnUsername)
                            .setPassword(turnPassword)
                            .createIceServer()
                        add(turnServer)
                    } else {
                        turnUrls.forEach {
                            val turnServer = PeerConnection.IceServer.builder(it)
                                .setUsername(turnUsername)
                                .setPassword(turnPassword)
                                .createIceServer()
                            add(turnServer)
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the credential for later TURN changes and for simulateTurnChanged, then configures
     * only the active client. The transport policy defaults to ALL without a credential and is
     * forced to RELAY in test mode.
     */
    internal fun setPeerConnectionClientConfiguration(turnCredential: TurnCredential?) {
        this.turnCredential = turnCredential
        var transportPolicy = this.turnCredential?.getTransportPolicy() ?: TransportPolicy.ALL
        if (TURN_ONLY_MODE_FOR_TEST) {
            transportPolicy = TransportPolicy.RELAY
        }
        getActivePeerConnectionClient()?.setConfiguration(
            iceServers = createIceServers(),
            iceTransportsType = transportPolicy
        )
    }

    //region Set ended call from either device
    internal fun setLocalEndedCall(endResult: DirectCallEndResult) {
        // Records an end decided on this device, with the local user as endedBy. A call that never
        // started gets startedAt and endedAt both set to now and a duration of 0. Because
        // endResult is already set, getDuration returns the stored duration rather than a live
        // value.
        Logger.v("${tag()}setLocalEndedCall(endResult: $endResult)")
        setEndResult(endResult)
        this.endedBy = getLocalUser()
        if (startedAt == 0L) {
            updateStartedAt()
            endedAt = startedAt
            duration = 0
        }

        // The log is built only when none is visible yet. A missing endedBy becomes an empty user
        // id, and the users are listed callee first.
        if (getCallLog() == null) {
            val usersInCall = mutableListOf<DirectCallUser>()
            callee?.let { usersInCall.add(it) }
            caller?.let { usersInCall.add(it) }
            callLog = DirectCallLog(
                _callId,
                startedAt,
                endedAt,
                getDuration(),
                myRole,
                endedBy?.userId ?: "",
                usersInCall,
                this.endResult,
                isVideoCall,
                _customItems,
                false)
        }
    }

    /**
     * Takes an end reported from elsewhere, and every value comes from the given log. A null log
     * leaves duration at 0 and caller, callee and endedBy null, and setEndResult also clears the
     * remote recording status.
     */
    internal fun setEndedCall(endResult: DirectCallEndResult, endedCallLog: DirectCallLog?) {
        Logger.v("${tag()}setEndedCall(endResult: $endResult, duration: ${endedCallLog?.getDuration()})")
        callLog = endedCallLog
        setEndResult(endResult)
        endedBy = endedCallLog?.getEndedBy()
        duration = endedCallLog?.getDuration() ?: 0
        setCaller(endedCallLog?.getCaller())
        setCallee(endedCallLog?.getCallee())
    }
    //endregion

    private fun closePeerConnectionClient() {
        // The client is closed now and released through runOnUIThread. The state manager is told
        // here only when no client was active.
        val peerConnectionClient = getActivePeerConnectionClient()
        if (peerConnectionClient != null) {
            Logger.v("${tag()}closePeerConnectionClient()")
            peerConnectionClient.close()
            SendBirdCall.runOnUIThread { peerConnectionClient.release() }
        } else {
            stateManager.onPeerConnectionClosed()
        }
    }

    // Applies the custom items of a received snapshot and reports the updated and deleted keys
    private fun applyCustomItemSnapshot(snapshot: CustomItemSnapshot?) {
        // Snapshots that are not strictly newer than the last applied change are ignored, so
        // replaying the same snapshot changes nothing.
        snapshot ?: return

        Logger.v("[DirectCall] applyCustomItemSnapshot() current custom item: $_customItems, snapshot: ${snapshot.getCustomItems()}")
        if (customItemsLastAffectedAt >= snapshot.getAffectedAt()) {
            Logger.v("[DirectCall] applyCustomItemSnapshot() current custom item is up to date.")
            return
        }

        // Diffs old against new: keys that are new or have changed values count as updated, and
        // keys found only in old count as deleted. For example, old {a:1, b:2} and new {a:1, b:3,
        // c:4} give updated [b, c] and nothing deleted, while an empty new map gives deleted [a,
        // b].
        val newCustomItems = snapshot.getCustomItems() ?: mapOf()
        val oldCustomItems: Map<String, String> = getCustomItems()
        val updatedItemKeys: MutableList<String> = ArrayList()
        val deletedItemKeySet: MutableSet<String> = oldCustomItems.keys.toMutableSet()
        for ((key) in newCustomItems.entries) {
            if (deletedItemKeySet.contains(key)) {
                val newValue = newCustomItems[key]
                val oldValue = oldCustomItems[key]
                // TextUtils.equals treats two nulls as equal and otherwise compares the contents.
                if (!TextUtils.equals(newValue, oldValue)) {
                    updatedItemKeys.add(key)
                }
                deletedItemKeySet.remove(key)
            } else {
                updatedItemKeys.add(key)
            }
        }

        val deletedItemKeys: List<String> = ArrayList(deletedItemKeySet)
        // The map is replaced before the events are dispatched, so the listener reads the new
        // items; deletions are reported after updates.
        setCustomItems(newCustomItems, snapshot.getAffectedAt()) // replace
        if (updatedItemKeys.isNotEmpty()) {
            dispatchEvent(DirectCallEventType.UPDATE_CUSTOM_ITEMS, updatedItemKeys)
        }
        if (deletedItemKeys.isNotEmpty()) {
            dispatchEvent(DirectCallEventType.DELETE_CUSTOM_ITEMS, deletedItemKeys)
        }
    }

    /**
     * The check is strictly greater here, so a change with the same timestamp is applied, unlike
     * in the snapshot check. A null map clears the items.
     */
    private fun setCustomItems(customItems: Map<String, String>?, affectedAt: Long) {
        if (customItemsLastAffectedAt > affectedAt) return
        _customItems = customItems?.toMutableMap()
        customItemsLastAffectedAt = affectedAt
    }

    //region Ice servers
    internal fun onTurnChangedReceived(turnCredential: TurnCredential?, eventId: String) {
        // Ignored unless both sides advertise TURN_CHANGED. Otherwise the new credential is stored
        // and, when it is not null, a client keyed by eventId is fetched or created (PREPARING
        // while another client is active), configured with the new servers and policy, and on the
        // caller side asked for an offer. A null credential is stored and nothing else happens.
        Logger.d("${tag()}onTurnChangedReceived(turnUrl: ${turnCredential?.getTurnUrls()}, eventId: $eventId)")
        val isTurnChangedAvailable = localCapabilities.contains(Capability.TURN_CHANGED) &&
                remoteCapabilities.contains(Capability.TURN_CHANGED)
        if (!isTurnChangedAvailable) {
            Logger.d("${tag()}turn_changed is not supported. local capabilities: $localCapabilities, remote capabilities: $remoteCapabilities")
            return
        }

        this.turnCredential = turnCredential
        this.turnCredential?.let { credential ->
            val pcc = createOrGetPeerConnectionClient(eventId)
            pcc.setConfiguration(
                iceServers = createIceServers(),
                iceTransportsType = credential.getTransportPolicy()
            )
            if (!amICallee) pcc.createOffer()
        }
    }
    //endregion

    internal fun tag(): String {
        // Prefix for every log line of this call; the call id appears only on the caller side.
        return if (amICallee) "[DirectCall][Callee] " else "[DirectCall][Caller][$_callId] "
    }

    /**
     * Applies a server snapshot to the remote media flags, the custom items and the remote
     * recording status. Any recording snapshot counts as RECORDING, and a missing one counts as
     * NONE.
     */
    internal fun onSnapshotReceived(snapshot: DirectCallSnapshot?) {
        snapshot ?: return
        setRemoteAudioEnabled(snapshot.isAudioEnabled())
        setRemoteVideoEnabled(snapshot.isVideoEnabled())
        applyCustomItemSnapshot(snapshot.getCustomItemSnapshot())
        setRemoteRecordingStatus(if (snapshot.getRecordingSnapshot() != null) RecordingStatus.RECORDING else RecordingStatus.NONE)
    }

    /**
     * Media, recording, custom item and TURN pushes are handled here. An other-device decline is
     * unwrapped into its decline response, and every other command goes to the state manager.
     */
    internal fun onEvent(command: Command) {
        Logger.v("${tag()}onEvent(command: ${command.javaClass.simpleName})")

        when (command) {
            is VideoStatusPushCommand -> {
                setRemoteVideoEnabled(command.isEnabled())
            }

            is AudioStatusPushCommand -> {
                setRemoteAudioEnabled(command.isEnabled())
            }

            is RecordingStatusPushCommand -> {
                setRemoteRecordingStatus(command.getRecordingStatus())
            }

            is UpdateCustomItemsPushCommand -> {
                // A push needs both a map and at least one updated key. The replacement still
                // passes through the timestamp check in setCustomItems, while the event is
                // dispatched with the push's keys in either case; deletion pushes below follow the
                // same rule.
                if (command.getCustomItems() != null) {
                    if (!command.getUpdatedKeys().isNullOrEmpty()) {
                        setCustomItems(command.getCustomItems(), command.getAffectedAt())
                        dispatchEvent(DirectCallEventType.UPDATE_CUSTOM_ITEMS, command.getUpdatedKeys())
                    }
                }
            }

            is DeleteCustomItemsPushCommand -> {
                if (command.getCustomItems() != null) {
                    if (!command.getDeletedKeys().isNullOrEmpty()) {
                        setCustomItems(command.getCustomItems(), command.getAffectedAt())
                        dispatchEvent(DirectCallEventType.DELETE_CUSTOM_ITEMS, command.getDeletedKeys())
                    }
                }
            }

            is OtherDeviceDeclinedPushCommand -> {
                stateManager.handleReceivedCommand((command.getDeclineResponse()))
            }

            is TurnChangedPushCommand -> {
                onTurnChangedReceived(command.getTurnCredential(), command.getEventId())
            }

            else -> stateManager.handleReceivedCommand(command)
        }
    }

    /**
     * The listener gets a mutable copy of the set, delivered through runOnThreadOption.
     */
    fun onAudioDeviceChanged(currentAudioDevice: AudioDevice?, availableAudioDevices: Set<AudioDevice>) {
        SendBirdCall.runOnThreadOption {
            Logger.i("${tag()}onAudioDeviceChanged(currentAudioDevice: $currentAudioDevice, availableAudioDevices: $availableAudioDevices)")
            listener?.onAudioDeviceChanged(this, currentAudioDevice, availableAudioDevices.toMutableSet())
        }
    }

    /**
     * Restarts the state manager's timer with the given delay in milliseconds.
     */
    @VisibleForTesting
    internal fun setStateTimerDelay(delayMillis: Long) {
        stateManager.stopStateTimer()
        stateManager.startStateTimer(delayMillis)
    }

    /**
     * Enters the accepting state directly, with a null argument, and sends no accept request.
     */
    @VisibleForTesting
    internal fun acceptWithoutSendingAcceptRequest() {
        stateManager.changeState(DirectCallAcceptingState(null))
    }

    @VisibleForTesting
    internal fun setCustomVideoCapturer(videoCapturer: VideoCapturer?) {
        getActivePeerConnectionClient()?.setCustomVideoCapturer(videoCapturer)
    }

    /**
     * Returns false when no credential has been stored. Otherwise it replays a TURN change with
     * only the last stored URL, so URLs [u1, u2] give [u2], keeping the same username, password
     * and policy. An empty URL list makes last() throw NoSuchElementException.
     */
    internal fun simulateTurnChanged(eventId: String): Boolean {
        Logger.d("${tag()}simulateTurnChanged(eventId: $eventId)")
        val turnCredential = this.turnCredential ?: return false
        onTurnChangedReceived(TurnCredential(
            turnUrls = mutableListOf(turnCredential.getTurnUrls().last()),
            userName = turnCredential.getUserName(),
            password = turnCredential.getPassword(),
            transportPolicy = turnCredential.getTransportPolicy()
        ), eventId)
        return true
    }

    internal fun getIgnoreInitialSdp(): Boolean {
        return ignoreInitialSdp
    }

    internal fun setIgnoreInitialSdp(ignoreInitialSdp: Boolean) {
        this.ignoreInitialSdp = ignoreInitialSdp
    }

    private var turnChangeCompletedListener: ((Boolean) -> Unit)? = null
    internal fun getTurnChangeCompletedListener(): ((Boolean) -> Unit)? {
        return turnChangeCompletedListener
    }
    internal fun setTurnChangeCompletedListener(turnChangeCompletedListener: ((Boolean) -> Unit)?) {
        this.turnChangeCompletedListener = turnChangeCompletedListener
    }
}
