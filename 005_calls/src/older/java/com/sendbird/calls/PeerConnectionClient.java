/*
 * Sets up and drives one WebRTC call: builds the peer connection with a fixed set of media
 * parameters, picks a camera, routes local and remote frames into two video views, and runs an
 * audio manager. Setup and the audio manager start are posted to the UI thread, so the wrapped
 * client and audio manager stay null until those posts run. Until then every forwarding method
 * skips its call. Two proxy sinks sit between WebRTC and the views, so views can be swapped,
 * replaced or dropped without touching the peer connection. A swap flag decides which view each
 * proxy feeds and which view is mirrored. close() detaches the sinks, releases the views, stops
 * audio and closes the connection.
 */
package com.sendbird.calls;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.support.annotation.Nullable;

import com.sendbird.calls.handler.CompletionHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.FileVideoCapturer;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFileRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

class PeerConnectionClient {

    /**
     * Period passed to the wrapped client by enableStatsEvents(), in milliseconds (3 s between
     * stats callbacks).
     */
    private static final int STAT_CALLBACK_PERIOD_MS = 3000;

    /**
     * One EGL context, shared by both video views and the wrapped peer connection client so they
     * can use the same GPU frames.
     */
    private final EglBase mEglBase = EglBase.create();
    /**
     * WebRTC is handed these two proxies rather than the views. Retargeting a proxy reroutes
     * frames without rebuilding tracks.
     */
    private ProxyVideoSink mRemoteProxyVideoSink = new ProxyVideoSink();
    private ProxyVideoSink mLocalProxyVideoSink = new ProxyVideoSink();
    /**
     * Holds exactly the remote proxy after initViewRenderers(). It is the sink list given to
     * createPeerConnection().
     */
    private List<VideoSink> mRemoteSinks = new ArrayList<VideoSink>();
    private _PeerConnectionClient mPeerConnectionClient;
    private _AppRTCAudioManager mAudioManager;
    private VideoFileRenderer mRemoteVideoFileRenderer;

    private SendBirdVideoView mLocalVideoView;
    private SendBirdVideoView mRemoteVideoView;
    /**
     * When true, local frames go to the remote view and remote frames go to the local view.
     */
    private boolean mIsSwappedFeeds;

    PeerConnectionClient(Context context, boolean isVideoCall, CallOptions callOptions, List<PeerConnection.IceServer> iceServers,
                         _PeerConnectionClient.PeerConnectionEvents peerConnectionEvents) {
        // Setup runs later on the UI thread. Calls made before it runs see a null client and do
        // nothing.
        SendBirdCall.runOnUIThread(() -> mPeerConnectionClient = ready(context, isVideoCall, callOptions, iceServers, peerConnectionEvents));
    }

    private _PeerConnectionClient ready(Context context, boolean isVideoCall, CallOptions callOptions,
                                        List<PeerConnection.IceServer> iceServers, _PeerConnectionClient.PeerConnectionEvents peerConnectionEvents) {
        // The order matters. The proxies and mRemoteSinks must be ready before they are handed to
        // createPeerConnection(). setStartOptions() works only because
        // createPeerConnectionClient() has already stored the client in mPeerConnectionClient.
        initViewRenderers(callOptions);
        _PeerConnectionClient peerConnectionClient = createPeerConnectionClient(context, isVideoCall, callOptions, iceServers, peerConnectionEvents);
        setStartOptions(callOptions);

        return peerConnectionClient;
    }

    private void initViewRenderers(CallOptions callOptions) {
        Logger.d("[PeerConnectionClient] initViewRenderers()");
        mLocalVideoView = callOptions.mLocalVideoView;
        mRemoteVideoView = callOptions.mRemoteVideoView;
        if (mLocalVideoView != null) {
            mLocalVideoView.init(mEglBase.getEglBaseContext(), null);
        }
        // If the same view is passed as both local and remote, it is initialized only once.
        if (mRemoteVideoView != null && mRemoteVideoView != mLocalVideoView) {
            mRemoteVideoView.init(mEglBase.getEglBaseContext(), null);
        }

        // Clearing first keeps the list at one entry if this runs again.
        mRemoteSinks.clear();
        mRemoteSinks.add(mRemoteProxyVideoSink);
        // Starts unswapped: local frames go to the local view, remote frames to the remote view.
        setSwappedFeeds(false /* not isSwappedFeeds */);
    }

    private void setSwappedFeeds(boolean isSwappedFeeds) {
        mIsSwappedFeeds = isSwappedFeeds;
        // Mirroring follows whichever view shows the camera feed. Unswapped, the local view is
        // mirrored. Swapped, the remote view is, because it then shows local frames.
        if (mLocalVideoView != null) {
            mLocalVideoView.setMirror(!isSwappedFeeds);
        }
        if (mRemoteVideoView != null) {
            mRemoteVideoView.setMirror(isSwappedFeeds);
        }

        // A null view leaves its proxy with no target, and that proxy drops frames.
        mLocalProxyVideoSink.setTarget(isSwappedFeeds ? mRemoteVideoView : mLocalVideoView);
        mRemoteProxyVideoSink.setTarget(isSwappedFeeds ? mLocalVideoView : mRemoteVideoView);
    }

    private _PeerConnectionClient createPeerConnectionClient(Context context, boolean isVideoCall, CallOptions options,
                                                             List<PeerConnection.IceServer> iceServers, _PeerConnectionClient.PeerConnectionEvents peerConnectionEvents) {
        Logger.d("[PeerConnectionClient] createPeerConnectionClient()");
        boolean videoCallEnabled = isVideoCall;
        int videoWidth = options.mVideoWidth;
        int videoHeight = options.mVideoHeight;
        int videoFps = options.mVideoFps;
        // Codec choices are fixed here (VP8 with hardware acceleration, OPUS audio, loopback and
        // tracing off). Only the video-call flag, width, height and fps come from the caller.
        _PeerConnectionClient.PeerConnectionParameters mPeerConnectionParameters =
                new _PeerConnectionClient.PeerConnectionParameters(videoCallEnabled, false /* loopback */, false /* tracing */,
                        videoWidth, videoHeight, videoFps, 0 /* videoMaxBitrate */, "VP8" /* videoCodec */,
                        true /* videoCodecHwAcceleration */, false /* videoFlexfecEnabled */,
                        0 /* no audio bitrate setting */, "OPUS" /* audioCodec */,
                        false /* noAudioProcessing */, false /* aecDump */,
                        false /* saveInputAudioToFile */, false /* useOpenSLES */, false /* disableBuiltInAEC */,
                        false /* disableBuiltInAGC */, false /* disableBuiltInNS */,
                        false /* disableWebRtcAGCAndHPF */, null /* dataChannelParameters */);

        mPeerConnectionClient = new _PeerConnectionClient(context, mEglBase, mPeerConnectionParameters, peerConnectionEvents);

        // Stays null for audio-only calls. It is also null when createVideoCapturer() finds no
        // permission or no usable camera, and null is passed on as the capturer.
        VideoCapturer videoCapturer = null;
        if (videoCallEnabled) {
            videoCapturer = createVideoCapturer(context, options.mFrontCamera, null /* videoFileAsCamera */);
        }
        // The factory must exist before createPeerConnection() can build the connection with the
        // local proxy, the remote sink list and the capturer.
        mPeerConnectionClient.createPeerConnectionFactory(new PeerConnectionFactory.Options());
        mPeerConnectionClient.createPeerConnection(mLocalProxyVideoSink, mRemoteSinks, videoCapturer, iceServers);
        return mPeerConnectionClient;
    }

    /**
     * A null list is passed through unchanged. Nothing happens while setup has not yet run.
     */
    void setConfiguration(@Nullable List<PeerConnection.IceServer> iceServers) {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.setConfiguration(iceServers);
        }
    }

    /**
     * The permission Intent comes from the screen-capture consent flow. When that projection
     * stops, the callback only logs.
     */
    @TargetApi(21)
    private VideoCapturer createScreenCapturer(Intent permissionData) {
        return new ScreenCapturerAndroid(permissionData, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                Logger.d("[PeerConnectionClient] User revoked permission to capture the screen.");
            }
        });
    }

    private VideoCapturer createVideoCapturer(
            Context context,
            boolean useFrontCamera,
            File videoFileAsCamera) {
        final VideoCapturer videoCapturer;

        // From Android 6.0 the camera permission is granted at runtime. Without it there is no
        // capturer, rather than a failure at capture time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Logger.d("[PeerConnectionClient] CAMERA permission not granted.");
            return null;
        }

        // The only caller passes null here, so in practice a camera capturer is always chosen
        // below.
        if (videoFileAsCamera != null) {
            try {
                videoCapturer = new FileVideoCapturer(videoFileAsCamera.getPath());
            } catch (IOException e) {
                return null;
            }
        } else if (Camera2Enumerator.isSupported(context)) {
            videoCapturer = createCameraCapturer(new Camera2Enumerator(context), useFrontCamera);
        } else {
            videoCapturer = createCameraCapturer(new Camera1Enumerator(true), useFrontCamera);
        }
        return videoCapturer;
    }

    /**
     * Searches in two passes. The first tries cameras facing the preferred way; the second tries
     * every other camera, including ones that face neither way. Example: devices [back0, front1]
     * with useFrontCamera false gives back0. If front1 is wanted but its capturer comes back null,
     * back0 is tried next. An empty device list returns null.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator, boolean useFrontCamera) {
        final String[] deviceNames = enumerator.getDeviceNames();
        VideoCapturer videoCapturer;

        if (useFrontCamera) {
            // First, try to find front facing camera
            for (String deviceName : deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    videoCapturer = enumerator.createCapturer(deviceName, null /* eventsHandler */);

                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
            // Front facing camera not found, try something else
            for (String deviceName : deviceNames) {
                if (!enumerator.isFrontFacing(deviceName)) {
                    videoCapturer = enumerator.createCapturer(deviceName, null /* eventsHandler */);

                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
        } else {
            // The back-camera case is checked with isBackFacing, so a camera that faces neither
            // way is reached only in the second loop.
            for (String deviceName : deviceNames) {
                if (enumerator.isBackFacing(deviceName)) {
                    videoCapturer = enumerator.createCapturer(deviceName, null /* eventsHandler */);

                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
            // Back facing camera not found, try something else
            for (String deviceName : deviceNames) {
                if (!enumerator.isBackFacing(deviceName)) {
                    videoCapturer = enumerator.createCapturer(deviceName, null /* eventsHandler */);

                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Called after the client is stored, so the initial audio and video enable flags really reach
     * the tracks.
     */
    private void setStartOptions(CallOptions callOptions) {
        setVideoEnabled(callOptions.mVideoEnabled);
        setAudioEnabled(callOptions.mAudioEnabled);
    }

    void startAudioManager(Context context, boolean isVideoCall, _AppRTCAudioManager.AudioManagerEvents audioManagerEvents) {
        // Runs on the UI thread. Until it does, the audio getters below return null or an empty
        // set and selectAudioDevice() returns false.
        SendBirdCall.runOnUIThread(() -> {
            Logger.d("[PeerConnectionClient] startAudioManager()");
            mAudioManager = _AppRTCAudioManager.create(context, isVideoCall);
            mAudioManager.start(audioManagerEvents);
        });
    }

    /**
     * Null before startAudioManager() has run and after close() has cleared the manager.
     */
    AudioDevice getCurrentAudioDevice() {
        AudioDevice audioDevice = null;

        if (mAudioManager != null) {
            audioDevice = mAudioManager.getSelectedAudioDevice();
        }
        return audioDevice;
    }

    /**
     * A new empty set is returned while there is no manager. Otherwise the manager's own set is
     * returned.
     */
    Set<AudioDevice> getAvailableAudioDevices() {
        Set<AudioDevice> audioDevices = new HashSet<>();

        if (mAudioManager != null) {
            audioDevices = mAudioManager.getAudioDevices();
        }
        return audioDevices;
    }

    /**
     * The fallback default is chosen first: speakerphone when speakerphone is requested, earpiece
     * for anything else. Then the requested device is selected. Example: asking for a wired
     * headset sets EARPIECE as the default, then selects the headset. Returns false when no
     * manager exists.
     */
    boolean selectAudioDevice(AudioDevice audioDevice) {
        boolean result = false;
        if (mAudioManager != null) {
            if (audioDevice == AudioDevice.SPEAKERPHONE) {
                mAudioManager.setDefaultAudioDeviceWithoutUpdate(AudioDevice.SPEAKERPHONE);
            } else {
                mAudioManager.setDefaultAudioDeviceWithoutUpdate(AudioDevice.EARPIECE);
            }
            result = mAudioManager.selectAudioDevice(audioDevice);
        }
        return result;
    }

    void enableStatsEvents() {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD_MS);
        }
    }

    /**
     * This and the signalling calls below are dropped, not queued, if they arrive before the
     * client is set up on the UI thread.
     */
    void createOffer() {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.createOffer();
        }
    }

    void createAnswer() {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.createAnswer();
        }
    }

    void setRemoteDescription(SessionDescription sessionDescription) {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.setRemoteDescription(sessionDescription);
        }
    }

    void addRemoteIceCandidate(IceCandidate iceCandidate) {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.addRemoteIceCandidate(iceCandidate);
        }
    }

    void removeRemoteIceCandidates(IceCandidate[] candidates) {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.removeRemoteIceCandidates(candidates);
        }
    }

    void setVideoEnabled(boolean enabled) {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.setVideoEnabled(enabled);
        }
    }

    void setAudioEnabled(boolean enabled) {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.setAudioEnabled(enabled);
        }
    }

    /**
     * The handler is called on the thread chosen by runOnThreadOption, with the switch result. It
     * is never called if the client does not exist yet, and a null handler is skipped.
     */
    void switchCamera(CompletionHandler completionHandler) {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.switchCamera(e -> {
                if (completionHandler != null) {
                    SendBirdCall.runOnThreadOption(() -> completionHandler.onResult(e));
                }
            });
        }
    }

    /**
     * Flips both the frame routing and the mirroring. Calling it twice restores the original
     * layout.
     */
    void toggleSwappedFeeds() {
        setSwappedFeeds(!mIsSwappedFeeds /* not isSwappedFeeds */);
    }

    /**
     * Same view: no-op. Null: detach and release the current local view. The current remote view:
     * take it over as already initialized, leaving the remote side with no view. Any other view:
     * release it and reinit. Mirroring and sink binding then follow mIsSwappedFeeds.
     */
    void setLocalVideoView(SendBirdVideoView localVideoView) {
        // Switch local and remote view.
        if (localVideoView == mLocalVideoView) {
            return;
        }

        if (localVideoView == null) {
            if (mLocalProxyVideoSink != null) {
                mLocalProxyVideoSink.setTarget(null);
            }

            mLocalVideoView.release();
            mLocalVideoView = null;
            return;
        }

        // This view is already initialized as the remote view, so it is not re-initialized. Both
        // proxies are detached first so no frame reaches a view while it changes roles.
        if (localVideoView == mRemoteVideoView) {
            mRemoteProxyVideoSink.setTarget(null);
            mLocalProxyVideoSink.setTarget(null);
            if (mLocalVideoView != null) {
                mLocalVideoView.release();
            }
            mLocalVideoView = localVideoView;
            mRemoteVideoView = null;
        } else {
            if (mLocalProxyVideoSink != null) {
                mLocalProxyVideoSink.setTarget(null);
            }
            // When feeds are swapped, the remote proxy targets the local view that is about to be
            // released, so it must be detached too.
            if (mIsSwappedFeeds) {
                mRemoteProxyVideoSink.setTarget(null);
            }

            // The incoming view is released before init(), so a view that was initialized
            // elsewhere starts fresh on this EGL context.
            localVideoView.release();
            if (mLocalVideoView != null) {
                mLocalVideoView.release();
            }
            mLocalVideoView = localVideoView;
            mLocalVideoView.init(mEglBase.getEglBaseContext(), null);
        }

        // Re-points both proxies and reapplies mirroring for the current swap state.
        setSwappedFeeds(mIsSwappedFeeds);
    }

    /**
     * Mirror of setLocalVideoView for the remote side. Mirroring follows mIsSwappedFeeds.
     */
    void setRemoteVideoView(SendBirdVideoView remoteVideoView) {
        // Switch local and remote view.
        if (remoteVideoView == mRemoteVideoView) {
            return;
        }

        if (remoteVideoView == null) {
            if (mRemoteProxyVideoSink != null) {
                mRemoteProxyVideoSink.setTarget(null);
            }

            mRemoteVideoView.release();
            mRemoteVideoView = null;
            return;
        }

        // The local view is reused as the remote view without re-initializing it. Afterwards only
        // the remote proxy has a target.
        if (remoteVideoView == mLocalVideoView) {
            mLocalProxyVideoSink.setTarget(null);
            mRemoteProxyVideoSink.setTarget(null);
            if (mRemoteVideoView != null) {
                mRemoteVideoView.release();
            }
            mRemoteVideoView = remoteVideoView;
            mLocalVideoView = null;
        } else {
            if (mRemoteProxyVideoSink != null) {
                mRemoteProxyVideoSink.setTarget(null);
            }
            // When feeds are swapped, the local proxy feeds the remote view that is being
            // replaced, so it is detached before the release.
            if (mIsSwappedFeeds) {
                mLocalProxyVideoSink.setTarget(null);
            }

            remoteVideoView.release();
            if (mRemoteVideoView != null) {
                mRemoteVideoView.release();
            }
            mRemoteVideoView = remoteVideoView;
            mRemoteVideoView.init(mEglBase.getEglBaseContext(), null);
        }

        setSwappedFeeds(mIsSwappedFeeds);
    }

    /**
     * Sinks are detached before the views are released, so no frame is drawn into a released view.
     * The audio manager is stopped later on the UI thread, while the peer connection is closed
     * right away on the calling thread.
     */
    void close() {
        mIsSwappedFeeds = false;

        if (mLocalProxyVideoSink != null) {
            mLocalProxyVideoSink.setTarget(null);
        }
        if (mRemoteProxyVideoSink != null) {
            mRemoteProxyVideoSink.setTarget(null);
        }

        if (mLocalVideoView != null) {
            mLocalVideoView.release();
            mLocalVideoView = null;
        }
        if (mRemoteVideoView != null) {
            mRemoteVideoView.release();
            mRemoteVideoView = null;
        }
        if (mRemoteVideoFileRenderer != null) {
            mRemoteVideoFileRenderer.release();
            mRemoteVideoFileRenderer = null;
        }
        SendBirdCall.runOnUIThread(() -> {
            if (mAudioManager != null) {
                mAudioManager.stop();
                mAudioManager = null;
            }
        });
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.close();
        }
    }

    /**
     * onFrame and setTarget share this object's lock. Once setTarget returns, no frame reaches the
     * old target, and a null target drops frames.
     */
    private static class ProxyVideoSink implements VideoSink {
        private VideoSink mTarget;

        @Override
        synchronized public void onFrame(VideoFrame frame) {
            if (mTarget == null) {
                return;
            }

            mTarget.onFrame(frame);
        }

        synchronized void setTarget(VideoSink target) {
            this.mTarget = target;
        }
    }
}
