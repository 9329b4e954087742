/*
 * Wraps one WebRTC peer connection for a call: it creates the connection with a camera capturer
 * and sends local and remote media through proxy sinks to on-screen views and to a recorder.
 * Signaling work (offers, remote descriptions, remote ICE candidates) and ICE state events run on
 * a single-thread executor against currentState, and changeState swaps that state. When ICE
 * servers are required, remote descriptions and candidates wait in signalingQueue until
 * setConfiguration first supplies servers. Attaching a view points a display proxy at it;
 * recording points a second set of proxies at a Recorder. Camera, screen share and audio routing
 * are handed to CameraManager, PeerConnection and AppRTCAudioManager.
 */
package com.sendbird.calls.internal.pc

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.media.projection.MediaProjection
import androidx.annotation.RequiresApi
import androidx.annotation.UiThread
import com.sendbird.calls.AudioDevice
import com.sendbird.calls.CallOptions
import com.sendbird.calls.RecordingOptions
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdError
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.SendBirdVideoView
import com.sendbird.calls.VideoDevice
import com.sendbird.calls.handler.CaptureVideoViewHandler
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.internal.model.TransportPolicy
import com.sendbird.calls.internal.pc.state.PeerConnectionClosedState
import com.sendbird.calls.internal.pc.state.PeerConnectionIdleState
import com.sendbird.calls.internal.pc.state.PeerConnectionState
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.internal.util.isVideoCallRequired
import com.sendbird.calls.internal.util.toLogFormat
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.roundToInt
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection.IceServer
import org.webrtc.RtpParameters
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SessionDescription
import org.webrtc.Size
import org.webrtc.StatsReport
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * isIceServerRequired decides whether remote signaling waits for setConfiguration. audioDirection
 * and videoDirection go into the connection parameters, and a RECV_ONLY video direction means no
 * camera capturer is created at construction.
 */
open class PeerConnectionClient(
    private val context: Context,
    private val isVideoCall: Boolean,
    internal val isInitiator: Boolean,
    internal var status: PeerConnectionClientStatus,
    internal var peerConnectionId: String? = null,
    sharedEglBase: EglBase? = null,
    private val isIceServerRequired: Boolean = true,
    internal val useIceRestart: Boolean = true,
    internal val audioDirection: Direction = Direction.SEND_RECV,
    internal val videoDirection: Direction = Direction.SEND_RECV,
) {
    /**
     * When a shared EglBase is passed, the new context is created from its EGL context, so GL
     * objects can be shared with it; otherwise a standalone context is made.
     */
    internal val eglBase: EglBase = if (sharedEglBase == null) {
        EglBase.create()
    } else {
        EglBase.create(sharedEglBase.eglBaseContext)
    }
    /**
     * The display pair targets views and the recording pair targets a Recorder. Both pairs are
     * handed to PeerConnection, so each stream feeds display and recording on their own, and
     * either can be detached without touching the other.
     */
    internal val remoteProxyVideoSink = ProxyVideoSink(isRemote = true)
    private val localProxyVideoSink = ProxyVideoSink(isRemote = false)
    private val remoteVideoRecordingProxy = ProxyVideoSink(isRemote = true)
    private val localVideoRecordingProxy = ProxyVideoSink(isRemote = false)
    private val remoteAudioRecordingProxy = ProxyAudioSamplesReadyCallback(isRemote = true)
    private val localAudioRecordingProxy = ProxyAudioSamplesReadyCallback(isRemote = false)
    val peerConnection: PeerConnection
    private var audioManager: AppRTCAudioManager? = null
    internal val cameraManager: CameraManager
    internal var localVideoView: SendBirdVideoView? = null
    internal var remoteVideoView: SendBirdVideoView? = null
    internal var peerConnectionClientEvent: PeerConnectionClientEvent? = null
    private var isSwappedFeeds = false
    private var isIceServerSet = false
    /**
     * Holds remote signaling tasks while ICE servers are required but not yet set; it is flushed
     * and cleared once, in setConfiguration.
     */
    private val signalingQueue: MutableList<Runnable> = arrayListOf()
    /**
     * Starts idle and is only replaced through changeState.
     */
    internal var currentState: PeerConnectionState = PeerConnectionIdleState()
        private set
    /**
     * A single thread, so state callbacks and signaling tasks run one at a time in submission
     * order.
     */
    private val stateExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    internal val peerConnectionEventsImpl: PeerConnectionEventsImpl = PeerConnectionEventsImpl()
    /**
     * The last non-null options passed to setCallOptions; resumeVideoCapturer reads frontCamera
     * from it.
     */
    private var callOptions: CallOptions? = null

    init {
        Logger.d("[PeerConnectionClient] init()")
        cameraManager = CameraManager(context)
        // A camera capturer is only built for video calls that send video; audio-only or
        // receive-only connections get null.
        val videoCapturer = if (isVideoCall && videoDirection != Direction.RECV_ONLY) {
            cameraManager.createVideoCapturer(context, true)
        } else {
            null
        }
        this.peerConnection = PeerConnection(
            isInitiator, context, eglBase, createPeerConnectionParameter(),
            listOf(localProxyVideoSink, localVideoRecordingProxy),
            listOf(remoteProxyVideoSink, remoteVideoRecordingProxy),
            localAudioRecordingProxy, remoteAudioRecordingProxy, videoCapturer, peerConnectionEventsImpl
        )
        // On camera loss, video is turned off (as a non-initial change) and capture stops.
        cameraManager.setCameraDisconnectedListener {
            Logger.d("[PeerConnectionClient] onCameraDisconnectedListener()")
            peerConnection.setVideoEnabled(false, cameraManager.cameraState, false)
            peerConnection.stopVideoCapturer()
        }
        // No views exist yet, so this resets the flag and points both display proxies at null.
        setSwappedFeeds(isSwappedFeeds = false)
    }

    private fun createPeerConnectionParameter(): PeerConnectionParameters {
        return PeerConnectionParameters(
            isVideoCall, 0, "VP8", true, false, 0,
            "OPUS", false, false, false, false, false, false, audioDirection, videoDirection
        )
    }

    /**
     * The current state decides what creating an offer means at this point.
     */
    internal fun createOffer() {
        Logger.v("[PeerConnectionClient] createOffer()")
        stateExecutor.execute { currentState.createOffer(this) }
    }

    internal fun setRemoteDescription(sdp: SessionDescription) {
        Logger.v("[PeerConnectionClient] setRemoteDescription(${sdp.toLogFormat()}) isIceServerSet: $isIceServerSet")
        // The task only posts to the executor; the SDP type picks setOffer or setAnswer on the
        // current state.
        val task = Runnable {
            stateExecutor.execute {
                if (sdp.type == SessionDescription.Type.OFFER) {
                    currentState.setOffer(this, sdp)
                } else {
                    currentState.setAnswer(this, sdp)
                }
            }
        }
        // The non-short-circuit or evaluates both flags; the task runs at once when servers are
        // not needed or are already set.
        if (!isIceServerRequired or isIceServerSet) {
            task.run()
        } else {
            // Descriptions go to the front of the queue so that, when flushed, they reach the
            // executor before candidates that arrived earlier. Example: candidate A, candidate B,
            // then an answer gives the queue [answer, A, B].
            signalingQueue.add(index = 0, task)
        }
    }

    internal fun addRemoteIceCandidate(candidate: IceCandidate) {
        Logger.d("[PeerConnectionClient] addRemoteIceCandidate() isIceServerSet: $isIceServerSet")
        val task = Runnable {
            stateExecutor.execute {
                peerConnection.addRemoteIceCandidate(candidate)
            }
        }
        // Candidates are appended, so queued candidates keep their arrival order behind any queued
        // description.
        if (!isIceServerRequired or isIceServerSet) {
            task.run()
        } else {
            signalingQueue.add(task)
        }
    }

    internal fun removeRemoteIceCandidates(iceCandidates: Array<IceCandidate>) {
        Logger.d("[PeerConnectionClient] removeRemoteIceCandidates() isIceServerSet: $isIceServerSet")
        val task = Runnable {
            stateExecutor.execute {
                peerConnection.removeRemoteIceCandidates(iceCandidates)
            }
        }
        // Removals share the queue with additions, so an add and a later remove of a candidate
        // reach the executor in that order.
        if (!isIceServerRequired or isIceServerSet) {
            task.run()
        } else {
            signalingQueue.add(task)
        }
    }

    /**
     * Servers are applied on every call, but the queue is only flushed the first time when servers
     * are required; if they are not required, the queue is never used.
     */
    internal fun setConfiguration(iceServers: List<IceServer>, transportPolicy: TransportPolicy) {
        Logger.d("[PeerConnectionClient] setConfiguration() ${signalingQueue.size}")
        peerConnection.setConfiguration(iceServers, transportPolicy)
        if (isIceServerRequired && !isIceServerSet) {
            // Running a queued task only posts it to stateExecutor, so the real work happens later
            // on that thread, in queue order.
            signalingQueue.forEach { it.run() }
            signalingQueue.clear()
            // Set after the flush, so calls made from here on skip the queue.
            isIceServerSet = true
        }
    }

    @UiThread
    fun setCallOptions(callOptions: CallOptions?) {
        // A null argument is ignored and leaves earlier settings in place.
        if (callOptions == null) return
        this.callOptions = callOptions
        // Output size and frame rate are set before the views are attached and the tracks enabled.
        peerConnection.adaptVideoOutput(callOptions.videoWidth, callOptions.videoHeight, callOptions.videoFps)
        setLocalVideoView(callOptions.localVideoView)
        setRemoteVideoView(callOptions.remoteVideoView)
        // isInitialValue = true marks this as the call's starting setting, unlike later toggles.
        setVideoEnabled(callOptions.videoEnabled, isInitialValue = true)
        setAudioEnabled(callOptions.audioEnabled)
        val isFrontCamera = cameraManager.isFrontCamera
        // The camera switches only when the current facing is known and differs from the requested
        // one; the null handler means no result is reported.
        if (isFrontCamera != null && isFrontCamera != callOptions.frontCamera) {
            switchCamera(null)
        }
    }

    fun setVideoResolution(resolution: Resolution) {
        Logger.d("[PeerConnectionClient] setVideoResolution(resolution: $resolution)")
        peerConnection.adaptVideoOutput(resolution.width, resolution.height)
    }

    /**
     * Returns PeerConnection's result; the camera state is passed along with the flag.
     */
    fun setVideoEnabled(isEnabled: Boolean, isInitialValue: Boolean): Boolean {
        return peerConnection.setVideoEnabled(
            isEnabled, cameraManager.cameraState, isInitialValue
        )
    }

    fun setAudioEnabled(isEnabled: Boolean): Boolean {
        return peerConnection.setAudioEnabled(isEnabled)
    }

    @UiThread
    fun setLocalVideoView(videoView: SendBirdVideoView?) {
        Logger.d("[PeerConnectionClient] setLocalVideoView($videoView)")
        // The sink is detached before the view is released, so no frame is sent to a released
        // view.
        if (videoView == null) {
            localProxyVideoSink.setTarget(null)
            localVideoView?.release()
            localVideoView = null
            return
        }
        // Moving the remote view to the local slot reuses it as is (it was already initialized
        // with this eglBase) and empties the remote slot and sink.
        if (videoView == remoteVideoView) {
            localVideoView = videoView
            remoteVideoView = null
            remoteProxyVideoSink.setTarget(null)
        } else {
            // For a new view, the sink is detached, both the incoming and the old local view are
            // released, and the incoming view is initialized with this client's EGL context.
            localProxyVideoSink.setTarget(null)
            videoView.release()
            localVideoView?.release()
            localVideoView = videoView
            localVideoView?.init(eglBase.eglBaseContext, null)
        }
        // Local video is mirrored only while a front camera is known to be in use.
        setMirror(localVideoView, true)
        localProxyVideoSink.setTarget(localVideoView)

        // Capture starts whenever video is enabled, on every call that attaches a non-null view.
        if (peerConnection.isVideoEnabled) {
            peerConnection.startVideoCapturer()
        }
    }

    @UiThread
    fun setRemoteVideoView(videoView: SendBirdVideoView?) {
        Logger.d("[PeerConnectionClient] setRemoteVideoView($videoView)")
        if (videoView == null) {
            remoteProxyVideoSink.setTarget(null)
            remoteVideoView?.release()
            remoteVideoView = null
            return
        }
        // Mirrors setLocalVideoView with the roles swapped, but it never mirrors and never starts
        // capture.
        if (videoView == localVideoView) {
            remoteVideoView = videoView
            localVideoView = null
            localProxyVideoSink.setTarget(null)
        } else {
            remoteProxyVideoSink.setTarget(null)
            videoView.release()
            remoteVideoView?.release()
            remoteVideoView = videoView
            remoteVideoView?.init(eglBase.eglBaseContext, null)
        }
        setMirror(remoteVideoView, false)
        remoteProxyVideoSink.setTarget(remoteVideoView)
    }

    fun resumeVideoCapturer() {
        // Prefers a capturer on the current device; otherwise it falls back to the facing from
        // callOptions, and to front when no options were set.
        val videoCapturer = cameraManager.createVideoCapturerWithCurrentDevice(context)
            ?: cameraManager.createVideoCapturer(context, callOptions?.frontCamera ?: true)
        peerConnection.videoCapturer = videoCapturer
        peerConnection.startVideoCapturer()
    }

    fun startVideoSource() {
        peerConnection.startVideoCapturer()
    }

    /**
     * The view is chosen by isLocal; a missing view reports an error through runOnThreadOption
     * without waiting.
     */
    fun captureVideoView(isLocal: Boolean, handler: CaptureVideoViewHandler?) {
        val videoView: SendBirdVideoView? = if (isLocal) localVideoView else remoteVideoView
        if (videoView == null) {
            SendBirdCall.runOnThreadOption {
                handler?.onCaptured(null, SendBirdException("Failed to capture video view."))
            }
            return
        }
        // Nullable and captured by both callbacks, so whichever fires first can cancel it.
        var timer: Timer? = Timer()
        // On a rendered frame, the timeout is cancelled and the bitmap is delivered with no error.
        val frameListener = EglRenderer.FrameListener { renderedBitmap ->
            timer?.cancel()
            timer = null
            SendBirdCall.runOnThreadOption { handler?.onCaptured(renderedBitmap, null) }
        }
        // A scale of 1.0f asks for the bitmap at the rendered frame's full size.
        videoView.addFrameListener(frameListener, 1.0f)
        // Gives up when no frame is rendered within a second
        timer?.schedule(object : TimerTask() {
            override fun run() {
                // Ends the timer's thread, which otherwise outlives the capture.
                timer?.cancel()
                // The listener is removed on timeout, so a later frame does not also report a
                // result.
                videoView.removeFrameListener(frameListener)
                SendBirdCall.runOnThreadOption {
                    handler?.onCaptured(null, SendBirdException("Timed out capturing video view."))
                }
            }
        }, 1000)
    }

    /**
     * After the switch, the local view is mirrored again because the new camera may face the other
     * way; the camera error, if any, goes to the handler.
     */
    fun switchCamera(videoDevice: VideoDevice?, handler: CompletionHandler?) {
        if (peerConnection.isVideoCall) {
            cameraManager.switchCamera(videoDevice) { e ->
                setMirror(localVideoView, true)
                handler?.onResult(e)
            }
        } else {
            // Audio-only calls fail at once on the caller's thread with the camera-switch error.
            handler?.onResult(SendBirdException.getSendBirdException(SendBirdError.ERR_CAMERA_SWITCH))
        }
    }

    /**
     * Same as the overload above, but no device is named.
     */
    fun switchCamera(handler: CompletionHandler?) {
        if (peerConnection.isVideoCall) {
            cameraManager.switchCamera { e ->
                setMirror(localVideoView, true)
                handler?.onResult(e)
            }
        } else {
            handler?.onResult(SendBirdException.getSendBirdException(SendBirdError.ERR_CAMERA_SWITCH))
        }
    }

    /**
     * Works only for video calls. The capturer is sized to the system display's pixel size,
     * MAINTAIN_RESOLUTION keeps that size under load, and the camera capturer is invalidated.
     * Success is reported as soon as the capturer is swapped in.
     */
    @RequiresApi(21)
    fun startScreenShare(mediaProjectionPermissionResultData: Intent, handler: CompletionHandler?) {
        if (peerConnection.isVideoCall) {
            val videoCapturer = ScreenCapturerAndroid(
                mediaProjectionPermissionResultData, object : MediaProjection.Callback() {})
            val windowSize = getWindowSize()
            peerConnection.resolution = Resolution.customResolution(windowSize.width, windowSize.height)
            peerConnection.adaptVideoOutput(windowSize.width, windowSize.height)
            peerConnection.setDegradationPreference(RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION)
            peerConnection.videoCapturer = videoCapturer
            cameraManager.invalidateCapturer()
            handler?.onResult(null)
        } else {
            handler?.onResult(SendBirdException.getSendBirdException(1800620))
        }
    }

    /**
     * Restores the default resolution and BALANCED degradation, and installs a new camera capturer
     * with the same flag resumeVideoCapturer fills from frontCamera.
     */
    fun stopScreenShare() {
        peerConnection.resolution = DEFAULT_RESOLUTION
        peerConnection.adaptVideoOutput()
        peerConnection.setDegradationPreference(RtpParameters.DegradationPreference.BALANCED)
        peerConnection.videoCapturer = cameraManager.createVideoCapturer(context, true)
    }

    @RequiresApi(18)
    @Throws(SendBirdException::class)
    fun startRecording(
        callId: String, recordingOptions: RecordingOptions,
        listener: (recordingId: String, recordingOptions: RecordingOptions, filePath: String?, e: SendBirdException?) -> Unit
    ): Recorder {
        // The recorder's callbacks are wired to the recording proxies before its encoders are
        // initialized.
        val recorder = Recorder(callId, recordingOptions)
        recorder.recordingListener = listener
        setRecorderEventListeners(recorder)

        // Audio-only recording types, and video before any frame has arrived, keep the default
        // size.
        var width = DEFAULT_RESOLUTION.width
        var height = DEFAULT_RESOLUTION.height
        if (recordingOptions.recordingType.isVideoCallRequired()) {
            // LOCAL_AUDIO_AND_VIDEO_REMOTE_AUDIO measures the local display sink; every other
            // video type measures the remote one.
            val recordingProxy = if (recordingOptions.recordingType == RecordingOptions.RecordingType.LOCAL_AUDIO_AND_VIDEO_REMOTE_AUDIO) {
                localProxyVideoSink
            } else {
                remoteProxyVideoSink
            }
            // whRatio stays null until the sink has seen a frame, and a zero ratio is skipped.
            recordingProxy.whRatio?.let {
                if (it != 0.0) {
                    // Keeps the default height as the short edge and scales the long edge to the frame ratio
                    val smallSize = DEFAULT_RESOLUTION.height
                    val roundCoef = 10
                    // For a short edge of 480 and ratio 16/9: max(853.3, 270) = 853.3, /10 gives
                    // 85.33, rounded to 85, times 10 is 850. The long edge is rounded to a
                    // multiple of 10.
                    val largeSize = (maxOf(smallSize * it, smallSize / it) / roundCoef).roundToInt() * roundCoef
                    // A ratio below 1 is portrait, so the long edge becomes the height; for ratio
                    // 0.5 and short edge 480, that gives 480 by 960.
                    if (it < 1) {
                        width = smallSize
                        height = largeSize
                    } else {
                        width = largeSize
                        height = smallSize
                    }
                }
            }
        }

        recorder.initEncoders(eglBase.eglBaseContext, width, height)
        return recorder
    }

    /**
     * Only the recording proxies are detached, including any remote audio target set by
     * setRemoteSamplesReadyCallback; the Recorder itself is not stopped here.
     */
    fun stopRecording() {
        localAudioRecordingProxy.setTarget(null)
        localVideoRecordingProxy.setTarget(null)
        remoteAudioRecordingProxy.setTarget(null)
        remoteVideoRecordingProxy.setTarget(null)
    }

    /**
     * Replaces every recording target, including any remote audio callback set earlier.
     */
    fun setRecorderEventListeners(recorder: Recorder) {
        localAudioRecordingProxy.setTarget(recorder.localAudioSamplesReadyCallback)
        localVideoRecordingProxy.setTarget(recorder.localVideoSink)
        remoteAudioRecordingProxy.setTarget(recorder.remoteAudioSamplesReadyCallback)
        remoteVideoRecordingProxy.setTarget(recorder.remoteVideoSink)
    }

    @UiThread
    fun startAudioManager(isVideoCall: Boolean, audioManagerEvents: AudioManagerEvents) {
        Logger.v("[PeerConnectionClient] startAudioManager()")
        // Only the first call creates and starts a manager; later calls are ignored, even with
        // other arguments, until stopAudioManager.
        if (audioManager == null) {
            audioManager = AppRTCAudioManager.create(context, isVideoCall)
            audioManager?.start(audioManagerEvents)
        }
    }

    fun resumeAudioTrack() {
        // The track is resumed only if the local audio proxy has never received samples.
        if (!localAudioRecordingProxy.isFirstPacketReceived()) {
            peerConnection.resumeAudioTrack()
        }
    }

    val currentAudioDevice: AudioDevice?
        get() = audioManager?.getSelectedAudioDevice()

    val availableAudioDevices: Set<AudioDevice>
        get() = audioManager?.getAudioDevices() ?: setOf()

    val currentVideoDevice: VideoDevice?
        get() = cameraManager.currentVideoDevice

    val availableVideoDevices: List<VideoDevice>
        get() = cameraManager.videoDevices

    @UiThread
    fun selectAudioDevice(audioDevice: AudioDevice): Boolean {
        // The fallback default is set to speakerphone for a speakerphone choice and to earpiece
        // for anything else, then the device is selected; without a manager the result is false.
        if (audioManager != null) {
            Logger.v("[PeerConnectionClient] selectAudioDevice ${audioManager?.getAudioDevices()}")
            if (audioDevice == AudioDevice.SPEAKERPHONE) {
                audioManager?.setDefaultAudioDeviceWithoutUpdate(AudioDevice.SPEAKERPHONE)
            } else {
                audioManager?.setDefaultAudioDeviceWithoutUpdate(AudioDevice.EARPIECE)
            }
            return audioManager!!.selectAudioDevice(audioDevice)
        } else {
            return false
        }
    }

    fun close() {
        Logger.d("[PeerConnectionClient] close()")
        // The views and display sinks are torn down on the calling thread, while the state's close
        // is posted to the executor and runs after any signaling already queued.
        status = PeerConnectionClientStatus.INACTIVE
        isSwappedFeeds = false
        localProxyVideoSink.setTarget(null)
        remoteProxyVideoSink.setTarget(null)
        localVideoView?.release()
        localVideoView = null
        remoteVideoView?.release()
        remoteVideoView = null
        stateExecutor.execute { currentState.close(this) }
    }

    @UiThread
    fun stopAudioManager() {
        // The reference is dropped so a later startAudioManager builds a new manager.
        audioManager?.stop()
        audioManager = null
    }

    @UiThread
    fun startBluetoothManager() {
        // Does nothing when no audio manager is running.
        audioManager?.startBluetoothManager()
    }

    internal fun hold() {
        // For video calls, the remote display sink also drops frames; only the remote sink is held
        // here.
        peerConnection.hold()
        if (isVideoCall) {
            remoteProxyVideoSink.hold()
        }
    }

    internal fun unhold(isAudioEnabled: Boolean, isVideoEnabled: Boolean) {
        // For video calls, remote frames flow again and a capturer is rebuilt and started through
        // resumeVideoCapturer.
        peerConnection.unhold(isAudioEnabled, isVideoEnabled)
        if (isVideoCall) {
            remoteProxyVideoSink.unhold()
            resumeVideoCapturer()
        }
    }

    internal val isClosed: Boolean
        get() = currentState is PeerConnectionClosedState

    @Synchronized
    internal fun changeState(nextState: PeerConnectionState) {
        Logger.d(
            "[PeerConnectionClient] changeState() " +
                    currentState.stateName + " => " + nextState.stateName
        )
        // States are compared by stateName, so a new instance with the same name is ignored.
        // Otherwise the old state gets onDestroy before the swap and the new one gets onCreate
        // after it.
        if (currentState.stateName == nextState.stateName) return
        currentState.onDestroy(this)
        currentState = nextState
        currentState.onCreate(this)
    }

    /**
     * When feeds are swapped, each display proxy targets the other slot's view and the mirroring
     * flags swap with them.
     */
    private fun setSwappedFeeds(isSwappedFeeds: Boolean) {
        this.isSwappedFeeds = isSwappedFeeds
        localVideoView?.let { setMirror(it, !isSwappedFeeds) }
        remoteVideoView?.let { setMirror(it, isSwappedFeeds) }
        localProxyVideoSink.setTarget(if (isSwappedFeeds) remoteVideoView else localVideoView)
        remoteProxyVideoSink.setTarget(if (isSwappedFeeds) localVideoView else remoteVideoView)
    }

    private fun setMirror(videoView: SendBirdVideoView?, tryToMirror: Boolean) {
        val isFrontCamera = cameraManager.isFrontCamera
        // An unknown facing (null) counts as not front, so nothing is mirrored.
        val mirror = tryToMirror && isFrontCamera != null && isFrontCamera
        Logger.v("[PeerConnectionClient] setMirror(mirror: $mirror) => isFrontCamera: $isFrontCamera")
        videoView?.setMirror(mirror)
    }

    private fun getWindowSize(): Size {
        // The pixel size comes from the system resources' display metrics, not from an activity
        // window.
        val windowMetricsDisplay = Resources.getSystem().displayMetrics
        return Size(windowMetricsDisplay.widthPixels, windowMetricsDisplay.heightPixels)
    }

    fun setCustomVideoCapturer(videoCapturer: VideoCapturer?) {
        Logger.d("[PeerConnectionClient] setCustomVideoCapturer $videoCapturer")
        // Replaces the current capturer; null is passed straight through.
        peerConnection.videoCapturer = videoCapturer
    }

    internal fun setRemoteSamplesReadyCallback(callback: JavaAudioDeviceModule.SamplesReadyCallback?) {
        // Wraps the callback in a lambda, so a null callback gives a target that drops samples.
        // This overwrites the recorder's remote audio target.
        remoteAudioRecordingProxy.setTarget { samples -> callback?.onWebRtcAudioRecordSamplesReady(samples) }
    }

    internal fun isAudioTrackEnabled(): Boolean {
        return peerConnection.isAudioTrackEnabled
    }

    internal fun isVideoTrackEnabled(): Boolean {
        return peerConnection.isVideoTrackEnabled
    }

    /**
     * ICE state events go through stateExecutor to currentState; descriptions, candidates and
     * errors go straight to peerConnectionClientEvent on the calling thread.
     */
    inner class PeerConnectionEventsImpl : PeerConnectionEvents {
        override fun onLocalDescription(isInitiator: Boolean, sdp: SessionDescription?) {
            Logger.v("[PeerConnectionClient] onLocalDescription(isInitiator: $isInitiator, ${sdp?.toLogFormat()})")
            // A null description is dropped without notifying.
            sdp?.let {
                peerConnectionClientEvent?.onLocalDescription(isInitiator, it)
            }
        }

        override fun onIceCandidate(candidate: IceCandidate) {
            Logger.d("[PeerConnectionClient] onIceCandidate(${candidate.toLogFormat()})")
            peerConnectionClientEvent?.onIceCandidate(candidate)
        }

        override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {
            Logger.d("[PeerConnectionClient] onIceCandidatesRemoved(candidate: ${candidates.joinToString { it.toLogFormat() }})")
            peerConnectionClientEvent?.onIceCandidatesRemoved(candidates)
        }

        override fun onIceConnected() {
            Logger.d("[PeerConnectionClient] onIceConnected()")
            stateExecutor.execute { currentState.onIceConnected(this@PeerConnectionClient) }
        }

        override fun onIceDisconnected() {
            Logger.d("[PeerConnectionClient] onIceDisconnected()")
            stateExecutor.execute { currentState.onIceDisconnected(this@PeerConnectionClient) }
        }

        override fun onIceFailed() {
            Logger.d("[PeerConnectionClient] onIceFailed()")
            stateExecutor.execute { currentState.onIceFailed(this@PeerConnectionClient) }
        }

        /**
         * Connection-level events are only logged; state changes are driven by the ICE callbacks
         * above.
         */
        override fun onConnected() {
            Logger.d("[PeerConnectionClient] onConnected()")
        }

        override fun onDisconnected() {
            Logger.d("[PeerConnectionClient] onDisconnected()")
        }

        override fun onFailed() {
            Logger.d("[PeerConnectionClient] onFailed()")
        }

        override fun onPeerConnectionClosed() {
            Logger.d("[PeerConnectionClient] onPeerConnectionClosed()")
            stateExecutor.execute { currentState.onPeerConnectionClosed(this@PeerConnectionClient) }
        }

        override fun onPeerConnectionStatsReady(reports: Array<StatsReport>) {
            // Stats reports are only logged.
            Logger.d("[PeerConnectionClient] onPeerConnectionStatsReady(reports: $reports)")
        }

        override fun onPeerConnectionError(description: String) {
            Logger.d("[PeerConnectionClient] onPeerConnectionError(description: $description)")
            peerConnectionClientEvent?.onPeerConnectionError(description)
        }

        override fun onPeerConnectionAudioError(description: String) {
            Logger.d("[PeerConnectionClient] onPeerConnectionAudioError(description: $description)")
        }

        override fun onLocalVideoSettingsChanged() {
            Logger.d("[PeerConnectionClient] onLocalVideoSettingsChanged()")
            peerConnectionClientEvent?.onLocalVideoSettingsChanged()
        }
    }

    /**
     * Its methods are synchronized, so a target change from the UI thread cannot interleave with
     * frame delivery.
     */
    class ProxyVideoSink(private val isRemote: Boolean) : VideoSink {
        private var target: VideoSink? = null
        private var hold: Boolean = false
        private var isFirstFrameReceived = false
        internal var whRatio: Double? = null

        @Synchronized
        override fun onFrame(frame: VideoFrame) {
            // The ratio is recorded before the hold check, so a held sink still tracks frame size;
            // a rotated 1280x720 frame gives 1.777.
            whRatio = frame.rotatedWidth.toDouble() / frame.rotatedHeight
            // Only the first remote frame is logged.
            if (isRemote && !isFirstFrameReceived) {
                Logger.d("[PeerConnectionClient] first remote video frame received. $target")
                isFirstFrameReceived = true
            }
            if (hold) return
            target?.onFrame(frame)
        }

        @Synchronized
        fun setTarget(target: VideoSink?) {
            this.target = target
        }

        @Synchronized
        fun hold() {
            hold = true
        }

        @Synchronized
        fun unhold() {
            hold = false
        }
    }

    /**
     * Counts any samples, local or remote, as a first packet, and forwards them to the current
     * target.
     */
    private class ProxyAudioSamplesReadyCallback(private val isRemote: Boolean) :
        JavaAudioDeviceModule.SamplesReadyCallback {
        private var target: JavaAudioDeviceModule.SamplesReadyCallback? = null
        private var isFirstRemotePacketReceived = false
        private var isFirstPacketReceived = false

        fun isRemote(): Boolean = isRemote

        fun isFirstPacketReceived(): Boolean {
            return isFirstPacketReceived
        }

        @Synchronized
        override fun onWebRtcAudioRecordSamplesReady(samples: JavaAudioDeviceModule.AudioSamples?) {
            // Set on every delivery, whatever the target; resumeAudioTrack reads it to decide
            // whether to resume.
            isFirstPacketReceived = true
            if (isRemote && !isFirstRemotePacketReceived) {
                Logger.d("[PeerConnectionClient] first remote audio packet received.")
                isFirstRemotePacketReceived = true
            }
            // With no target, samples are dropped after the flags are updated.
            target?.onWebRtcAudioRecordSamplesReady(samples)
        }

        @Synchronized
        fun setTarget(target: JavaAudioDeviceModule.SamplesReadyCallback?) {
            this.target = target
        }
    }
}
