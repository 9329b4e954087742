/*
 * Wraps one WebRTC peer connection for a call: it builds the factory, the audio device module,
 * local audio and video tracks and transceivers, then runs offer and answer, ICE candidate
 * exchange, mute, hold and teardown. Most public methods post their work to a single-thread
 * executor, and the PCObserver and SDPObserver callbacks post back to it too, so shared fields
 * such as localSdp, isIceRestarting, the candidate queue and the enabled flags change in one
 * order. An initiator adds its transceivers at construction, calls createOffer and then
 * setRemoteDescription with the answer; a non-initiator calls setRemoteDescription with the offer
 * and then createAnswer. SDPObserver turns each created description into the local one and reports
 * it through events, while errors passed to reportError latch isErrorOccurred so that later
 * signaling work is skipped. close() disposes everything, including the EglBase passed in.
 */
package com.sendbird.calls.internal.pc

import android.content.Context
import com.getkeepsafe.relinker.ReLinker
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.model.TransportPolicy
import com.sendbird.calls.internal.util.Logger
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.NativeLibraryLoader
import org.webrtc.PeerConnection.PeerConnectionState
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SoftwareVideoDecoderFactory
import org.webrtc.SoftwareVideoEncoderFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoDecoderFactory
import org.webrtc.VideoEncoderFactory
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * isInitiator fixes the offering or answering role for the life of the instance. The local sinks
 * are attached to the local video track and the remote sinks to the received video tracks. The
 * capturer passed here is initialized against the video source but is not started until
 * startVideoCapturer runs.
 */
class PeerConnection(
    private val isInitiator: Boolean,
    private val appContext: Context,
    private val eglBase: EglBase,
    private val peerConnectionParameters: PeerConnectionParameters,
    private val localVideoSinks: List<VideoSink>,
    private val remoteVideoSinks: List<VideoSink>,
    private val localSamplesReadyCallback: JavaAudioDeviceModule.SamplesReadyCallback,
    private val remoteSamplesReadyCallback: JavaAudioDeviceModule.SamplesReadyCallback,
    videoCapturer: VideoCapturer?,
    private val events: PeerConnectionEvents
) {
    /**
     * Each task runs alone and in the order posted, so state touched only inside tasks is never
     * changed by two threads at once; a task posted from inside another task runs after it
     * finishes.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val pcObserver = PCObserver()
    private val sdpObserver = SDPObserver()
    private val factory: PeerConnectionFactory
    private var peerConnection: org.webrtc.PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var isPreferIsac: Boolean = false
    /**
     * Starts true because nothing captures until startVideoCapturer; the capturer setter reads it
     * to decide whether a newly set capturer should start right away.
     */
    private var videoCapturerStopped: Boolean = true
    /**
     * Set once by reportError and never cleared, so after the first error no more SDP, candidate
     * or stats work is done.
     */
    private var isErrorOccurred: Boolean = false
    val isVideoCall = peerConnectionParameters.videoCallEnabled
    /**
     * While non-null, remote candidates are held here; drainCandidates adds them to the connection
     * and sets this to null, after which addRemoteIceCandidate passes each candidate straight
     * through.
     */
    private var queuedRemoteCandidates: MutableList<IceCandidate>? = ArrayList()
    /**
     * SDPObserver.onCreateSuccess treats a non-null value as a second create and reports it as an
     * error, so it must be cleared before any new offer or answer is made, as ICE restarts do.
     */
    private var localSdp: SessionDescription? = null // either offer or answer SDP
    internal var isVideoEnabled = true
        private set
    private val localVideoTrack: VideoTrack?
    internal var videoTransceiver: RtpTransceiver? = null
    internal var audioTransceiver: RtpTransceiver? = null
    internal var isAudioEnabled = true
    private var localAudioTrack: AudioTrack? = null
    private var isClosed = false
    /**
     * Set for an ICE restart so that onSetSuccess handles the next set success as part of the
     * restart rather than as the first negotiation.
     */
    private var isIceRestarting = false
    /**
     * Shared by both transceivers and set on every sender, so the remote side sees the local audio
     * and video as one stream.
     */
    private val streamId: String = UUID.randomUUID().toString()
    /**
     * Width and height used by every startCapture call; the frame rate is always 24.
     */
    internal var resolution: Resolution = DEFAULT_RESOLUTION
    /**
     * For a video call, the setter stops and disposes the old capturer and then takes the new one.
     * A null value ends there; otherwise a fresh SurfaceTextureHelper is made, the capturer is
     * initialized, and capture starts only if it was already running. For an audio-only call the
     * value is ignored and the field keeps its old value.
     */
    var videoCapturer: VideoCapturer? = videoCapturer
        set(value) {
            Logger.d("${tag()} setVideoCapturer(value: $value)")
            if (isVideoCall) {
                try {
                    field?.stopCapture()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                field?.dispose()
                field = value
                if (value == null) return
                // The helper is tied to one capturer, so the old one is disposed and a new one is
                // made before initialize hands it over.
                surfaceTextureHelper?.dispose()
                surfaceTextureHelper =
                    SurfaceTextureHelper.create("CaptureThread", eglBase.eglBaseContext)
                initialize(value)
                Logger.d("${tag()} isVideoCapturerStopped: $videoCapturerStopped")
                if (!videoCapturerStopped) {
                    value.startCapture(
                        resolution.width,
                        resolution.height,
                        24
                    )
                }
                // Keeps the source's screencast flag in step with the capturer now feeding it.
                videoSource?.setIsScreencast(value.isScreencast)
            }
        }
    /**
     * False when there is no local audio track, as well as when the track is disabled.
     */
    internal val isAudioTrackEnabled: Boolean
        get() = localAudioTrack?.enabled() ?: false
    internal val isVideoTrackEnabled: Boolean
        get() = localVideoTrack?.enabled() ?: false
    val isVideoSourceStopped: Boolean
        get() = videoCapturerStopped

    /**
     * The order matters: the factory must exist before the connection, the sources and the tracks,
     * and both the video source and the SurfaceTextureHelper must exist before
     * initialize(videoCapturer) reads them.
     */
    init {
        // Counts live instances; closeInternal lowers it once, guarded by isClosed.
        Constants.peerConnectionCounter.incrementAndGet()
        Logger.d("${tag()} init(audioDirection: ${peerConnectionParameters.audioDirection}, videoDirection: ${peerConnectionParameters.videoDirection})")
        isPreferIsac = peerConnectionParameters.audioCodec == "ISAC"
        val fieldTrials = getFieldTrials(peerConnectionParameters)
        // Runs for every instance and loads the native library through ReLinker, with field trials
        // built from the parameters.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(appContext)
                .setNativeLibraryLoader(ReLinkerLibraryLoader(appContext))
                .setFieldTrials(fieldTrials)
                .setEnableInternalTracer(true)
                .createInitializationOptions()
        )
        val adm = createJavaAudioDevice()
        factory = PeerConnectionFactory.builder()
            .setOptions(PeerConnectionFactory.Options())
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(createVideoEncoderFactory())
            .setVideoDecoderFactory(createVideoDecoderFactory())
            .createPeerConnectionFactory()
        // The factory keeps its own hold on the audio device module, so this local reference is
        // released once the factory is built.
        adm.release()
        // Starts with no ICE servers and all transports; setConfiguration swaps in the real
        // servers and policy later.
        peerConnection = factory.createPeerConnection(
            createRTCConfiguration(emptyList(), TransportPolicy.ALL),
            pcObserver
        )
        // Only the offering side adds transceivers here; the answering side gets them from the
        // remote offer in setRemoteDescription.
        if (isInitiator) {
            addTransceivers()
        }
        if (isVideoCall) {
            // The screencast flag comes from the capturer given at construction, or false when
            // there is none.
            videoSource = factory.createVideoSource(videoCapturer?.isScreencast ?: false)
            val track = factory.createVideoTrack(UUID.randomUUID().toString(), videoSource)
            // isVideoEnabled is still true here, so the local track starts enabled.
            track.setEnabled(isVideoEnabled)
            for (sink in localVideoSinks) {
                track.addSink(sink)
            }
            localVideoTrack = track
            surfaceTextureHelper =
                SurfaceTextureHelper.create("CaptureThread", eglBase.eglBaseContext)
            videoCapturer?.let { initialize(it) }
        } else {
            videoSource = null
            localVideoTrack = null
            surfaceTextureHelper = null
        }
        // Created for audio and video calls alike; it reaches a sender only in
        // setSenderAudioTrack.
        localAudioTrack = createAudioTrack()
    }

    /**
     * Replaces the whole RTC configuration, so the fixed policies set in createRTCConfiguration
     * are applied again with the new servers and transport policy.
     */
    internal fun setConfiguration(
        iceServers: List<org.webrtc.PeerConnection.IceServer>,
        transportPolicy: TransportPolicy
    ) {
        peerConnection?.setConfiguration(createRTCConfiguration(iceServers, transportPolicy))
    }

    /*
        @param enable
        @return Returns whether the settings have changed.
                (Return false if the state you want to set is the same as the current state.)
    */
    fun setAudioEnabled(enable: Boolean): Boolean {
        Logger.d("${tag()} setAudioEnabled(enable: $enable) isClosed: $isClosed, isAudioEnabled: $isAudioEnabled.")
        if (!isClosed() && isAudioEnabled != enable) {
            runOnSingleThreadPool {
                Logger.d("${tag()} setAudioEnabled(enable: $enable) isClosed: $isClosed, isAudioEnabled: $isAudioEnabled.")
                if (isClosed()) return@runOnSingleThreadPool
                if (isAudioEnabled != enable) {
                    isAudioEnabled = enable
                    // With no local audio track the flag still changes but nothing is applied;
                    // result is then null.
                    val result = localAudioTrack?.setEnabled(isAudioEnabled)
                    Logger.d("${tag()} setAudioEnabled result: $result")
                }
            }
            return true
        }
        return false
    }

    /*
        @param enable
        @return Returns whether the settings have changed.
                (Return false if the state you want to set is the same as the current state.)
    */
    fun setVideoEnabled(
        enable: Boolean,
        state: CameraManager.CameraState,
        isInitialValue: Boolean
    ): Boolean {
        if (!isClosed() && isVideoEnabled != enable) {
            runOnSingleThreadPool {
                Logger.v("${tag()} setVideoEnabled(enable: $enable, state: $state, isInitialValue: $isInitialValue) isClosed: $isClosed, isVideoEnabled: $isVideoEnabled.")
                if (isClosed()) return@runOnSingleThreadPool
                if (isVideoEnabled != enable) {
                    // Turning video on while the camera is disconnected also starts capture;
                    // startVideoCapturer posts its own task, which runs after this one.
                    if (enable && state == CameraManager.CameraState.DISCONNECTED) {
                        videoCapturer?.apply { startVideoCapturer() }
                    }
                    val isChanged = localVideoTrack?.setEnabled(enable)
                    if (isChanged != null) {
                        isVideoEnabled = if (isChanged) enable else isVideoEnabled
                        if (isChanged && !isInitialValue) events.onLocalVideoSettingsChanged()
                    }
                }
            }
            return true
        }
        return false
    }

    /**
     * The flag turns false even without a capturer, so a capturer set later through the setter
     * starts capturing at once.
     */
    fun startVideoCapturer() {
        runOnSingleThreadPool {
            Logger.v("${tag()} startVideoCapturer() videoCapturer: $videoCapturer, videoCapturerStopped: $videoCapturerStopped")
            if (videoCapturerStopped) {
                videoCapturer?.startCapture(
                    resolution.width,
                    resolution.height,
                    24
                )
                videoCapturerStopped = false
            }
        }
    }

    fun stopVideoCapturer() {
        runOnSingleThreadPool {
            Logger.v("${tag()} stopVideoCapturer() videoCapturer: $videoCapturer, videoCapturerStopped: $videoCapturerStopped")
            // An InterruptedException from stopCapture is dropped and the capturer is still marked
            // stopped.
            if (!videoCapturerStopped) {
                try {
                    videoCapturer?.stopCapture()
                } catch (e: InterruptedException) {
                }
                videoCapturerStopped = true
            }
        }
    }

    /**
     * If either dimension is zero or negative, both fall back to DEFAULT_RESOLUTION; for example
     * (0, 720, 30) gives the default width and height at 30 fps, and a non-positive fps becomes
     * 24.
     */
    fun adaptVideoOutput(
        videoWidth: Int = DEFAULT_RESOLUTION.width,
        videoHeight: Int = DEFAULT_RESOLUTION.height,
        videoFps: Int = 24
    ) {
        runOnSingleThreadPool {
            Logger.v("${tag()} adaptVideoOutput(width: $videoWidth, height: $videoHeight, fps: $videoFps)")
            val width: Int = if (videoWidth <= 0 || videoHeight <= 0) DEFAULT_RESOLUTION.width else videoWidth
            val height: Int = if (videoWidth <= 0 || videoHeight <= 0) DEFAULT_RESOLUTION.height else videoHeight
            val fps: Int = if (videoFps <= 0) 24 else videoFps
            videoSource?.adaptOutputFormat(width, height, fps)
        }
    }

    /**
     * Runs on the caller's thread, not the executor. It reads the sender's parameters, changes
     * only the degradation preference and writes them back; it does nothing when there is no video
     * transceiver.
     */
    fun setDegradationPreference(preference: RtpParameters.DegradationPreference) {
        videoTransceiver?.sender?.let { sender: RtpSender ->
            val parameters: RtpParameters = sender.parameters
            parameters.degradationPreference = preference
            val isApplied: Boolean = sender.setParameters(parameters)
            Logger.v("${tag()}setDegradationPreference(preference: $preference) isApplied: $isApplied")
        }
    }

    /**
     * Only the initiator may offer. Local tracks are attached to the senders first so the offer
     * carries them; an ICE restart clears localSdp so the new offer is not taken for a second
     * create.
     */
    fun createOffer(isIceRestart: Boolean) {
        Logger.d("${tag()} createOffer()")
        if (!isInitiator) {
            Logger.e("${tag()} non-initiator requested createOffer()")
            return
        }
        runOnSingleThreadPool {
            if (isClosed()) return@runOnSingleThreadPool
            if (!isErrorOccurred) {
                setSenderVideoTrack()
                setSenderAudioTrack()
                isIceRestarting = isIceRestart
                if (isIceRestart) {
                    localSdp = null
                }
                peerConnection?.createOffer(sdpObserver, getMediaConstraints(isIceRestart))
            }
        }
    }

    /**
     * Only the non-initiator answers, after setRemoteDescription has applied the offer; the local
     * tracks are attached to the senders first so the answer carries them.
     */
    fun createAnswer() {
        Logger.d("[PeerConnection] createAnswer()")
        if (isInitiator) return
        runOnSingleThreadPool {
            if (isClosed()) return@runOnSingleThreadPool
            if (!isErrorOccurred) {
                setSenderVideoTrack()
                setSenderAudioTrack()
                peerConnection?.createAnswer(sdpObserver, getMediaConstraints(false))
            }
        }
    }

    /**
     * The same codec preference used for local SDP is applied to the remote SDP before it is set.
     * On a non-initiator's first offer, every transceiver gets this connection's stream id, the
     * configured direction and, for video, the remote sinks; an ICE restart skips this step
     * because the transceivers are already set up.
     */
    fun setRemoteDescription(
        sdp: SessionDescription,
        isIceRestart: Boolean = false
    ) {
        runOnSingleThreadPool {
            Logger.d("${tag()} setRemoteDescription(${sdp.type})")
            if (isClosed()) return@runOnSingleThreadPool
            if (isErrorOccurred) return@runOnSingleThreadPool
            var sdpDescription: String = sdp.description
            if (isPreferIsac) {
                sdpDescription =
                    preferCodec(sdpDescription, "ISAC", true)
            }
            if (isVideoCall) {
                sdpDescription = preferCodec(
                    sdpDescription, getSdpVideoCodecName(
                        peerConnectionParameters
                    ), false
                )
            }
            val sdpRemote = createSessionDescription(sdp.type, sdpDescription)
            // A restart offer makes a new answer: the held one is dropped so it is neither
            // re-sent on this offer's success nor taken for a second SDP create.
            if (!isInitiator && isIceRestart) {
                isIceRestarting = true
                localSdp = null
            }
            peerConnection?.setRemoteDescription(sdpObserver, sdpRemote)
            if (!isInitiator && !isIceRestart) {
                peerConnection?.transceivers?.forEach { transceiver: RtpTransceiver ->
                    transceiver.sender.setStreams(listOf(streamId))
                    when (transceiver.mediaType) {
                        MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO -> {
                            transceiver.setDirection(peerConnectionParameters.videoDirection.toRtpTransceiverDirection())
                            transceiver.receiver.track()?.let { it as? VideoTrack }?.let { track: VideoTrack ->
                                remoteVideoSinks.forEach { sink: VideoSink ->
                                    track.addSink(sink)
                                }
                            }
                            // The answering side learns its transceivers only here, so later hold,
                            // unhold and setSenderVideoTrack calls depend on these assignments.
                            videoTransceiver = transceiver
                        }

                        MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO -> {
                            transceiver.setDirection(peerConnectionParameters.audioDirection.toRtpTransceiverDirection())
                            audioTransceiver = transceiver
                        }

                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * The elvis branch runs only when the queue is null: ArrayList.add returns true, so while the
     * queue exists a candidate is held; after draining, add is skipped and the candidate goes
     * straight to the connection.
     */
    fun addRemoteIceCandidate(candidate: IceCandidate) {
        runOnSingleThreadPool {
            if (isClosed()) return@runOnSingleThreadPool
            if (isErrorOccurred) return@runOnSingleThreadPool
            queuedRemoteCandidates?.add(candidate) ?: peerConnection?.addIceCandidate(candidate)
        }
    }

    /**
     * Draining first makes every queued candidate reach the connection before any removal, and it
     * stops queuing from then on.
     */
    fun removeRemoteIceCandidates(candidates: Array<IceCandidate>) {
        runOnSingleThreadPool {
            if (isClosed()) return@runOnSingleThreadPool
            if (isErrorOccurred) return@runOnSingleThreadPool
            drainCandidates()
            peerConnection?.removeIceCandidates(candidates)
        }
    }

    /**
     * Applies the audio flag to the local track again.
     */
    fun resumeAudioTrack() {
        runOnSingleThreadPool {
            if (isClosed()) return@runOnSingleThreadPool
            localAudioTrack?.setEnabled(isAudioEnabled)
        }
    }

    /**
     * A closed or failed connection still answers the callback, with null stats.
     */
    fun getStats(callback: RTCStatsCollectorCallback?) {
        runOnSingleThreadPool {
            if (isClosed() || isErrorOccurred) callback?.onStatsDelivered(null)
            else peerConnection?.getStats(callback)
        }
    }

    /**
     * Video is added before audio, and only for video calls. Both carry streamId, and the
     * receiver's video track gets the remote sinks at once, so remote frames reach them without
     * waiting for onTrack.
     */
    private fun addTransceivers() {
        Logger.d("${tag()} addTransceiver()")
        if (isVideoCall) {
            videoTransceiver = peerConnection?.addTransceiver(
                MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                RtpTransceiver.RtpTransceiverInit(peerConnectionParameters.videoDirection.toRtpTransceiverDirection(), listOf(streamId))
            )
            for (sink in remoteVideoSinks) {
                (videoTransceiver?.receiver?.track() as? VideoTrack)?.addSink(sink)
            }
        }
        audioTransceiver = peerConnection?.addTransceiver(
            MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
            RtpTransceiver.RtpTransceiverInit(peerConnectionParameters.audioDirection.toRtpTransceiverDirection(), listOf(streamId))
        )
    }

    /**
     * Does nothing for a receive-only audio direction. The return inside apply leaves the whole
     * method when the sender already holds the local track. Passing true hands the track's
     * ownership to the sender, which closeInternal relies on when choosing what to dispose.
     */
    private fun setSenderAudioTrack() {
        Logger.d("${tag()} setSenderAudioTrack() audioTransceiver: $audioTransceiver")
        if (isClosed()) {
            Logger.d("${tag()} setSenderAudioTrack() PeerConnection is disposed.")
            return
        }
        if (peerConnectionParameters.audioDirection != Direction.RECV_ONLY) {
            audioTransceiver?.sender?.apply {
                if (track() == localAudioTrack) {
                    Logger.d("${tag()} setSenderAudioTrack() already set.")
                    return
                }
                val result = setTrack(localAudioTrack, true)
                Logger.d("${tag()} setSenderAudioTrack() result: $result")
            }
        }
    }

    /**
     * Same as setSenderAudioTrack, but also skipped for audio-only calls; a null localVideoTrack
     * on such a call never reaches the sender.
     */
    private fun setSenderVideoTrack() {
        Logger.d("${tag()} setSenderVideoTrack() isVideoCall: $isVideoCall, videoTransceiver: $videoTransceiver, localVideoTrack: $localVideoTrack")
        if (isClosed()) {
            Logger.d("${tag()} setSenderVideoTrack() PeerConnection is disposed.")
            return
        }
        if (isVideoCall && peerConnectionParameters.videoDirection != Direction.RECV_ONLY) {
            videoTransceiver?.sender?.apply {
                if (track() == localVideoTrack) {
                    Logger.d("${tag()} setSenderVideoTrack() already set.")
                    return
                }
                val result = setTrack(localVideoTrack, true)
                Logger.d("${tag()} setSenderVideoTrack() result: $result")
            }
        }
    }

    /**
     * The source is kept in audioSource so closeInternal can dispose it; the track starts with the
     * current isAudioEnabled value.
     */
    private fun createAudioTrack(): AudioTrack? {
        Logger.d("${tag()} createAudioTrack()")
        audioSource = factory.createAudioSource(getAudioConstraints())
        return factory.createAudioTrack(UUID.randomUUID().toString(), audioSource)?.apply {
            setEnabled(isAudioEnabled)
        }
    }

    /**
     * Needs surfaceTextureHelper and videoSource to exist already, since the capturer is bound to
     * the helper and feeds frames into the source's capturer observer.
     */
    private fun initialize(videoCapturer: VideoCapturer) {
        Logger.d("${tag()} VideoCapturer.initialize(videoCapturer: $videoCapturer) isVideoCall: $isVideoCall")
        if (!isVideoCall) return
        videoCapturer.initialize(
            surfaceTextureHelper, appContext,
            videoSource?.capturerObserver
        )
    }

    /**
     * H264 High profile is enabled only when videoCodec is exactly "H264 High". Without hardware
     * acceleration, software encoders are used and the profile choice is ignored.
     */
    private fun createVideoEncoderFactory(): VideoEncoderFactory {
        val enableH264HighProfile = "H264 High" == peerConnectionParameters.videoCodec
        return if (peerConnectionParameters.videoCodecHwAcceleration) {
            DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, enableH264HighProfile)
        } else {
            SoftwareVideoEncoderFactory()
        }
    }

    private fun createVideoDecoderFactory(): VideoDecoderFactory {
        return if (peerConnectionParameters.videoCodecHwAcceleration) {
            DefaultVideoDecoderFactory(eglBase.eglBaseContext)
        } else {
            SoftwareVideoDecoderFactory()
        }
    }

    /**
     * All six record and playback error callbacks go to reportError as audio errors, so the first
     * of them ends further signaling work. The hardware echo canceller and noise suppressor are on
     * unless the parameters disable them, and the capture source comes from the global
     * SendBirdCall options.
     */
    private fun createJavaAudioDevice(): AudioDeviceModule {
        val audioRecordErrorCallback: JavaAudioDeviceModule.AudioRecordErrorCallback =
            object : JavaAudioDeviceModule.AudioRecordErrorCallback {
                override fun onWebRtcAudioRecordInitError(errorMessage: String) {
                    reportError(errorMessage, true)
                }

                override fun onWebRtcAudioRecordStartError(
                    errorCode: JavaAudioDeviceModule.AudioRecordStartErrorCode,
                    errorMessage: String
                ) {
                    reportError(errorMessage, true)
                }

                override fun onWebRtcAudioRecordError(errorMessage: String) {
                    reportError(errorMessage, true)
                }
            }
        val audioTrackErrorCallback: JavaAudioDeviceModule.AudioTrackErrorCallback =
            object : JavaAudioDeviceModule.AudioTrackErrorCallback {
                override fun onWebRtcAudioTrackInitError(errorMessage: String) {
                    reportError(errorMessage, true)
                }

                override fun onWebRtcAudioTrackStartError(
                    errorCode: JavaAudioDeviceModule.AudioTrackStartErrorCode,
                    errorMessage: String
                ) {
                    reportError(errorMessage, true)
                }

                override fun onWebRtcAudioTrackError(errorMessage: String) {
                    reportError(errorMessage, true)
                }
            }
        // Create ADM.
        return JavaAudioDeviceModule.builder(appContext)
            .setUseHardwareAcousticEchoCanceler(!peerConnectionParameters.disableBuiltInAEC)
            .setUseHardwareNoiseSuppressor(!peerConnectionParameters.disableBuiltInNS)
            .setAudioRecordErrorCallback(audioRecordErrorCallback)
            .setAudioTrackErrorCallback(audioTrackErrorCallback)
            // Audio Source.
            .setAudioSource(SendBirdCall.Options.preferredAudioSource)
            .setSamplesReadyCallback(localSamplesReadyCallback)
            .setRemoteSamplesReadyCallback(remoteSamplesReadyCallback)
            .createAudioDeviceModule()
    }

    /**
     * Unified Plan is what the transceiver calls in this class work with. Continual gathering
     * means onIceCandidate and onIceCandidatesRemoved can fire at any point in the call, not only
     * during setup.
     */
    private fun createRTCConfiguration(
        iceServers: List<org.webrtc.PeerConnection.IceServer>,
        transportPolicy: TransportPolicy
    ): org.webrtc.PeerConnection.RTCConfiguration {
        return org.webrtc.PeerConnection.RTCConfiguration(iceServers).apply {
            tcpCandidatePolicy = org.webrtc.PeerConnection.TcpCandidatePolicy.DISABLED
            bundlePolicy = org.webrtc.PeerConnection.BundlePolicy.BALANCED
            rtcpMuxPolicy = org.webrtc.PeerConnection.RtcpMuxPolicy.REQUIRE
            continualGatheringPolicy =
                org.webrtc.PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            keyType = org.webrtc.PeerConnection.KeyType.ECDSA
            sdpSemantics = org.webrtc.PeerConnection.SdpSemantics.UNIFIED_PLAN

            // Any transport policy other than ALL or RELAY leaves the library's default transport
            // type in place.
            if (transportPolicy == TransportPolicy.ALL) {
                this@apply.iceTransportsType = org.webrtc.PeerConnection.IceTransportsType.ALL
            } else if (transportPolicy == TransportPolicy.RELAY) {
                this@apply.iceTransportsType = org.webrtc.PeerConnection.IceTransportsType.RELAY
            }
        }
    }

    /**
     * With noAudioProcessing set, echo cancellation, gain control, high-pass filter and noise
     * suppression are all turned off for the local source; otherwise no constraints are added.
     */
    private fun getAudioConstraints(): MediaConstraints {
        return MediaConstraints().apply {
            if (peerConnectionParameters.noAudioProcessing) {
                mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "false"))
                mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "false"))
                mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "false"))
                mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "false"))
            }
        }
    }

    /**
     * Only the first error reaches events, because the flag is set inside the task before
     * reporting. An audio error gives "Audio error: <message>"; any other gives "<message> Error
     * occurred. Dispose of peer connection."
     */
    private fun reportError(errorMessage: String, isAudioError: Boolean) {
        runOnSingleThreadPool {
            if (!isErrorOccurred) {
                isErrorOccurred = true
                var error = "$errorMessage Error occurred. Dispose of peer connection."
                if (isAudioError) {
                    error = "Audio error: $errorMessage"
                }
                events.onPeerConnectionError(error)
            }
        }
    }

    /**
     * Calling it again is harmless: once the queue is null, the forEach is skipped.
     */
    private fun drainCandidates() {
        queuedRemoteCandidates?.forEach {
            peerConnection?.addIceCandidate(it)
        }
        queuedRemoteCandidates = null
    }

    /**
     * Teardown runs on the executor, so tasks already queued run before it, and tasks queued after
     * it see the closed state and stop.
     */
    fun close() {
        Logger.v("${tag()} close()")
        runOnSingleThreadPool {
            closeInternal()
        }
    }

    /**
     * hold leaves isAudioEnabled and isVideoEnabled untouched, so unhold gets the states to
     * restore from the caller and takes them as its own, so a change made during hold holds
     * afterwards. Remote tracks are re-enabled unconditionally.
     */
    fun hold() {
        // The early check on the caller's thread only avoids queuing work; the task checks again
        // because close may run first.
        if (isClosed()) return
        runOnSingleThreadPool {
            if (isClosed()) return@runOnSingleThreadPool
            localAudioTrack?.setEnabled(false)
            localVideoTrack?.setEnabled(false)
            audioTransceiver?.receiver?.track()?.setEnabled(false)
            videoTransceiver?.receiver?.track()?.setEnabled(false)
        }
    }

    /**
     * isAudioEnabled is always taken from the argument, while isVideoEnabled moves only when there
     * is a local video track to apply it to.
     */
    fun unhold(isAudioEnabled: Boolean, isVideoEnabled: Boolean) {
        if (isClosed()) return
        runOnSingleThreadPool {
            if (isClosed()) return@runOnSingleThreadPool
            this.isAudioEnabled = isAudioEnabled
            localAudioTrack?.setEnabled(isAudioEnabled)
            localVideoTrack?.setEnabled(isVideoEnabled)?.let { this.isVideoEnabled = isVideoEnabled }
            audioTransceiver?.receiver?.track()?.setEnabled(true)
            videoTransceiver?.receiver?.track()?.setEnabled(true)
        }
    }

    /**
     * True in any of three cases: after closeInternal, once peerConnection is null, or when WebRTC
     * reports the CLOSED state. Each true result is logged.
     */
    private fun isClosed(): Boolean {
        return (isClosed || peerConnection == null || peerConnection?.connectionState() == PeerConnectionState.CLOSED).also {
            if (it) Logger.v("PeerConnection is closed.")
        }
    }

    /**
     * The guard makes a second close a no-op, so the counter drops once.
     */
    private fun closeInternal() {
        Logger.v("${tag()} closeInternal() isClosed: $isClosed")
        if (isClosed) return
        Constants.peerConnectionCounter.decrementAndGet()
        // Tracks handed to a sender are disposed with the connection; the others are disposed here.
        val isAudioTrackOwned = audioTransceiver?.sender?.track() == localAudioTrack
        val isVideoTrackOwned = videoTransceiver?.sender?.track() == localVideoTrack
        // The connection goes before its tracks and sources, so nothing it still uses is freed
        // under it.
        peerConnection?.dispose()
        peerConnection = null
        if (!isAudioTrackOwned) localAudioTrack?.dispose()
        if (!isVideoTrackOwned) localVideoTrack?.dispose()
        audioSource?.dispose()
        audioSource = null
        try {
            videoCapturer?.stopCapture()
        } catch (ignore: InterruptedException) {
        }
        videoCapturerStopped = true
        // This goes through the videoCapturer setter, which on a video call stops and disposes the
        // capturer; on an audio call it does nothing.
        videoCapturer = null
        videoSource?.dispose()
        videoSource = null
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
        // Each instance has its own factory, so it is disposed here; the EglBase passed in is
        // released too and cannot be used again.
        factory.dispose()
        eglBase.release()
        // Listeners are told before the isClosed field is set, so anything they trigger still
        // passes the guard above, though isClosed() already returns true because peerConnection is
        // null.
        events.onPeerConnectionClosed()
        PeerConnectionFactory.stopInternalTracingCapture()
        PeerConnectionFactory.shutdownInternalTracer()
        isClosed = true
        Logger.v("${tag()} closeInternal() finished.")
    }

    /**
     * Field trials are "Name/Group/" pairs put one after another.
     */
    private fun getFieldTrials(peerConnectionParameters: PeerConnectionParameters): String {
        // The Intel VP8 trial is always present, placed between the optional FlexFEC and AGC ones;
        // with both options on, the result is the three constants joined in that order.
        var fieldTrials = ""
        if (peerConnectionParameters.videoFlexfecEnabled) {
            fieldTrials += VIDEO_FLEXFEC_FIELDTRIAL
        }
        fieldTrials += VIDEO_VP8_INTEL_HW_ENCODER_FIELDTRIAL
        if (peerConnectionParameters.disableWebRtcAGCAndHPF) {
            fieldTrials += DISABLE_WEBRTC_AGC_FIELDTRIAL
        }
        return fieldTrials
    }

    /**
     * Maps the parameter name to the name used in rtpmap lines: "H264 High" and "H264 Baseline"
     * both become "H264", and any unknown value falls back to "VP8".
     */
    private fun getSdpVideoCodecName(peerConnectionParameters: PeerConnectionParameters): String {
        return when (peerConnectionParameters.videoCodec) {
            "VP9" -> "VP9"
            "H264 High", "H264 Baseline" -> "H264"
            else -> "VP8"
        }
    }

    /**
     * Moves the payload types of the codec to the front of the first audio or video m= line, so
     * it is the one preferred. The SDP is returned unchanged when there is no such line or codec.
     */
    private fun preferCodec(sdp: String, codec: String, isAudio: Boolean): String {
        // Lines are split on CRLF, the separator SDP uses, and joined back the same way at the
        // end.
        val lines = sdp.split("\r\n").toMutableList()
        val mLineIndex = lines.indexOfFirst { it.startsWith(if (isAudio) "m=audio " else "m=video ") }
        if (mLineIndex == -1) {
            Logger.w("${tag()} No m=${if (isAudio) "audio" else "video"} line, so can't prefer $codec")
            return sdp
        }
        // The name match is exact and case-sensitive, and the trailing "/number" groups accept
        // both "opus/48000/2" and "VP8/90000".
        val codecPattern = Regex("^a=rtpmap:(\\d+) ${Regex.escape(codec)}(/\\d+)+$")
        // For example, with "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98 99" and "a=rtpmap:98
        // H264/90000", preferring H264 gives "m=video 9 UDP/TLS/RTP/SAVPF 98 96 97 99".
        val codecPayloadTypes = lines.mapNotNull { codecPattern.find(it)?.groupValues?.get(1) }
        if (codecPayloadTypes.isEmpty()) {
            Logger.w("${tag()} No payload types with name $codec")
            return sdp
        }
        val mLineParts = lines[mLineIndex].split(" ")
        // The first three parts are media, port and protocol; the payload types follow.
        if (mLineParts.size <= 3) return sdp
        val unpreferredPayloadTypes = mLineParts.drop(3).filter { it !in codecPayloadTypes }
        lines[mLineIndex] = (mLineParts.take(3) + codecPayloadTypes + unpreferredPayloadTypes).joinToString(" ")
        return lines.joinToString("\r\n")
    }

    private fun createSessionDescription(type: SessionDescription.Type, description: String): SessionDescription {
        return SessionDescription(type, description)
    }

    /**
     * The transceivers decide what is sent and received, so only an ICE restart needs asking for.
     */
    private fun getMediaConstraints(isIceRestart: Boolean): MediaConstraints {
        return MediaConstraints().apply {
            if (isIceRestart) {
                mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
            }
        }
    }

    /**
     * toString() adds the instance's identity, so log lines from several connections can be told
     * apart.
     */
    private fun tag(): String {
        return "[PeerConnection]" +
                "[isInitiator: $isInitiator]" +
                "[audio: ${peerConnectionParameters.audioDirection}]" +
                "[video: ${peerConnectionParameters.videoDirection}]" +
                "[${toString()}]"
    }

    /**
     * Every post goes to the same executor; see the executor field for the ordering this gives.
     */
    private fun runOnSingleThreadPool(runnable: () -> Unit) {
        executor.execute { runnable() }
    }

    private companion object {
        /**
         * Each value ends in "/" so getFieldTrials can join them by simple concatenation.
         */
        const val VIDEO_FLEXFEC_FIELDTRIAL = "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/"
        const val VIDEO_VP8_INTEL_HW_ENCODER_FIELDTRIAL = "WebRTC-IntelVP8/Enabled/"
        const val DISABLE_WEBRTC_AGC_FIELDTRIAL = "WebRTC-Audio-MinimizeResamplingOnMobile/Enabled/"
    }

    /**
     * Only ICE connection, connection state, candidate and candidate-removal callbacks reach
     * events; the others just log. Those that report are posted to the executor so their events
     * keep order with other work.
     */
    internal inner class PCObserver : org.webrtc.PeerConnection.Observer {
        override fun onSignalingChange(newState: org.webrtc.PeerConnection.SignalingState) {
            Logger.v("${tag()} PCObserver => onSignalingChange() => SignalingState: $newState")
        }

        override fun onIceConnectionChange(newState: org.webrtc.PeerConnection.IceConnectionState) {
            runOnSingleThreadPool {
                Logger.v("${tag()} PCObserver => onIceConnectionChange() => IceConnectionState: $newState")
                // Only CONNECTED, DISCONNECTED and FAILED are reported; the other states, such as
                // CHECKING or CLOSED, are only logged.
                when (newState) {
                    org.webrtc.PeerConnection.IceConnectionState.CONNECTED -> events.onIceConnected()
                    org.webrtc.PeerConnection.IceConnectionState.DISCONNECTED -> events.onIceDisconnected()
                    org.webrtc.PeerConnection.IceConnectionState.FAILED -> events.onIceFailed()
                    else -> {}
                }
            }
        }

        override fun onIceConnectionReceivingChange(receiving: Boolean) {
            Logger.v("${tag()} PCObserver => onIceConnectionReceivingChange() => IceConnectionReceiving changed to $receiving")
        }

        override fun onIceGatheringChange(newState: org.webrtc.PeerConnection.IceGatheringState) {
            Logger.v("${tag()} PCObserver => onIceGatheringChange() => IceGatheringState: $newState")
        }

        override fun onIceCandidate(candidate: IceCandidate) {
            Logger.v("${tag()} PCObserver => onIceCandidate()")
            // Local candidates are sent out as soon as they appear; queuing applies only to remote
            // ones.
            runOnSingleThreadPool {
                events.onIceCandidate(candidate)
            }
        }

        override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {
            Logger.v("${tag()} PCObserver => onIceCandidatesRemoved() => candidates: ${candidates.size}")
            runOnSingleThreadPool {
                events.onIceCandidatesRemoved(candidates)
            }
        }

        override fun onAddStream(stream: MediaStream) {
            Logger.v("${tag()} PCObserver => onAddStream(streamId: ${stream.id})")
        }

        override fun onRemoveStream(stream: MediaStream) {
            Logger.v("${tag()} PCObserver => onRemoveStream()")
        }

        override fun onDataChannel(dc: DataChannel) {}
        override fun onRenegotiationNeeded() {
            Logger.v("${tag()} PCObserver => onRenegotiationNeeded()")
        }

        override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<MediaStream>) {
            Logger.v("${tag()} PCObserver => onAddTrack(receiver: $receiver)")
        }

        override fun onConnectionChange(newState: PeerConnectionState) {
            runOnSingleThreadPool {
                Logger.v("${tag()} PCObserver => onConnectionChange() => PeerConnectionState: $newState")
                when (newState) {
                    PeerConnectionState.CONNECTED -> events.onConnected()
                    PeerConnectionState.DISCONNECTED -> events.onDisconnected()
                    PeerConnectionState.FAILED -> events.onFailed()
                    else -> {}
                }
            }
        }

        override fun onTrack(transceiver: RtpTransceiver) {
            Logger.v("${tag()} PCObserver => onTrack(${transceiver.mediaType}/${transceiver.direction})")
        }
    }

    /**
     * Returns false on any exception, so WebRTC sees the failed load instead of the exception.
     */
    private class ReLinkerLibraryLoader(val context: Context) : NativeLibraryLoader {
        override fun load(name: String?): Boolean {
            return try {
                ReLinker.loadLibrary(context, name)
                true
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * One observer serves both creating and setting descriptions, for both offer and answer, so
     * onSetSuccess tells the cases apart by role, by isIceRestarting and by which description is
     * already present.
     */
    internal inner class SDPObserver : SdpObserver {
        /**
         * Runs on the thread WebRTC calls back on, not on the executor; the preferred codecs are
         * applied before the description is stored and set as local.
         */
        override fun onCreateSuccess(origSdp: SessionDescription) {
            // localSdp is cleared only for ICE restarts, so any other second create is treated as
            // an error.
            if (localSdp != null) {
                reportError("Multiple SDP create.", false)
                return
            }
            var sdpDescription: String = origSdp.description
            if (isPreferIsac) {
                sdpDescription =
                    preferCodec(sdpDescription, "ISAC", true)
            }
            if (isVideoCall) {
                sdpDescription = preferCodec(
                    sdpDescription, getSdpVideoCodecName(
                        peerConnectionParameters
                    ), false
                )
            }
            val sdp = createSessionDescription(origSdp.type, sdpDescription)
            localSdp = sdp
            runOnSingleThreadPool {
                peerConnection?.setLocalDescription(this, sdp) // triggers onSetSuccess()
            }
        }

        /**
         * Initiator: the first success is the local offer, sent out because there is no remote
         * description yet; the next one is the answer being applied, which drains the queued
         * candidates. Non-initiator: setting the remote offer finds no local description and does
         * nothing; setting the answer then sends it and drains.
         */
        override fun onSetSuccess() {
            runOnSingleThreadPool {
                if (isClosed()) return@runOnSingleThreadPool
                if (isErrorOccurred) return@runOnSingleThreadPool
                if (isInitiator) {
                    // For offering peer connection we first create offer and set
                    // offer SDP for local description. After that we wait for answer
                    // and call setRemoteDescription() when remote SDP is received
                    // from remote peer.
                    if (isIceRestarting) {
                        isIceRestarting = false
                        events.onLocalDescription(true, localSdp)
                        return@runOnSingleThreadPool
                    }
                    if (peerConnection?.remoteDescription == null) {
                        events.onLocalDescription(isInitiator, localSdp)
                    } else {
                        drainCandidates()
                    }
                } else {
                    // For answering peer connection we set remote SDP and then
                    // create answer and set answer SDP for local description.
                    if (isIceRestarting) {
                        // The success of a restart offer. The new answer follows it.
                        isIceRestarting = false
                        return@runOnSingleThreadPool
                    }
                    // Drains only after the answer is sent, so remote candidates reach the
                    // connection once both descriptions are in place.
                    if (peerConnection?.localDescription != null) {
                        events.onLocalDescription(isInitiator, localSdp)
                        drainCandidates()
                    }
                }
            }
        }

        /**
         * Create and set failures go through the same error latch as audio errors, so the first
         * one stops all later signaling.
         */
        override fun onCreateFailure(error: String) {
            reportError("createSDP error: $error", false)
        }

        override fun onSetFailure(error: String) {
            reportError("setSDP error: $error", false)
        }
    }
}
