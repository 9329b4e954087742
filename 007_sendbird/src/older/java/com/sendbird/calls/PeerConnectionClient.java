/*
 * Runs one WebRTC call session. It owns a _PeerConnectionClient for SDP and ICE, a CameraManager
 * for capture, an optional _AppRTCAudioManager, and two proxy sinks that route local and remote
 * frames to SendBirdVideoViews. The constructor creates the camera manager, then resets the sinks
 * and builds the connection, because capturer creation needs the camera manager. Signaling and
 * media toggles are forwarded only while the inner client exists. The view setters, feed swapping
 * and mirroring share mLocalVideoView, mRemoteVideoView and mIsSwappedFeeds. close releases the
 * views, file renderer and audio before it closes the connection.
 */
package com.sendbird.calls;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.sendbird.calls.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFileRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

class PeerConnectionClient {
    /**
     * Stats period passed to enableStatsEvents: 3000 ms, one report about every three seconds.
     */
    private static final int STAT_CALLBACK_PERIOD_MS = 3000;

    /**
     * Forwards frames to a target that can be swapped, so the peer connection keeps one sink while
     * views change. Frames are dropped while no target is set.
     */
    private static class ProxyVideoSink implements VideoSink {
        private VideoSink mTarget;

        /**
         * Shares its lock with setTarget, so retargeting waits for an in-flight frame to finish.
         */
        @Override
        synchronized public void onFrame(VideoFrame frame) {
            if (mTarget == null) {
                return;
            }

            mTarget.onFrame(frame);
        }

        synchronized void setTarget(VideoSink target) {
            mTarget = target;
        }
    }

    /**
     * One EGL context, shared by the inner client and by each view's init call.
     */
    private final EglBase mEglBase = EglBase.create();
    private ProxyVideoSink mRemoteProxyVideoSink = new ProxyVideoSink();
    private ProxyVideoSink mLocalProxyVideoSink = new ProxyVideoSink();
    /**
     * Remote sink list handed to createPeerConnection; initViewRenderers fills it with just the
     * remote proxy.
     */
    private List<VideoSink> mRemoteSinks = new ArrayList<>();

    private _AppRTCAudioManager mAudioManager;
    private CameraManager mCameraManager;

    private _PeerConnectionClient mPeerConnectionClient;

    private SendBirdVideoView mLocalVideoView;
    private SendBirdVideoView mRemoteVideoView;
    /**
     * True when local frames render in the remote view and remote frames in the local view.
     */
    private boolean mIsSwappedFeeds;

    private VideoFileRenderer mRemoteVideoFileRenderer;

    PeerConnectionClient(Context context, boolean videoCallEnabled, List<PeerConnection.IceServer> iceServers, PeerConnectionEvents peerConnectionEvents) {
        mCameraManager = new CameraManager(context);
        // The camera manager comes first because ready creates the video capturer through it.
        mPeerConnectionClient = ready(context, videoCallEnabled, iceServers, peerConnectionEvents);
    }

    private _PeerConnectionClient ready(Context context, boolean videoCallEnabled, List<PeerConnection.IceServer> iceServers, PeerConnectionEvents peerConnectionEvents) {
        initViewRenderers();
        _PeerConnectionClient peerConnectionClient = createPeerConnectionClient(context, videoCallEnabled, iceServers, peerConnectionEvents);

        return peerConnectionClient;
    }

    private void initViewRenderers() {
        Logger.d("[PeerConnectionClient] initViewRenderers()");

        // Clearing first keeps a single remote proxy entry even if this runs again.
        mRemoteSinks.clear();
        mRemoteSinks.add(mRemoteProxyVideoSink);

        // Resets routing: with no views yet, both proxies get a null target and drop frames.
        setSwappedFeeds(false);
    }

    private void setMirror(SendBirdVideoView view, boolean mirror) {
        if (view == null) return;

        // Mirroring is kept only for a known front camera. A null (unknown) or back camera forces
        // false, so mirror true with isFrontCamera false shows the view unmirrored.
        Boolean isFrontCamera = mCameraManager.isFrontCamera();
        if (mirror) {
            if (isFrontCamera == null || !isFrontCamera) {
                mirror = false;
            }
        }

        Logger.d("[PeerConnectionClient] setMirror(mirror: " + mirror + ") => isFrontCamera: " + isFrontCamera);
        view.setMirror(mirror);
    }

    private void setSwappedFeeds(boolean isSwappedFeeds) {
        // Unswapped, the local view is mirrored and fed by the local proxy, and the remote view is
        // plain and fed by the remote proxy. Swapped reverses both the feeds and which view
        // mirrors.
        mIsSwappedFeeds = isSwappedFeeds;

        if (mLocalVideoView != null) {
            setMirror(mLocalVideoView, !isSwappedFeeds);
        }
        if (mRemoteVideoView != null) {
            setMirror(mRemoteVideoView, isSwappedFeeds);
        }

        mLocalProxyVideoSink.setTarget(isSwappedFeeds ? mRemoteVideoView : mLocalVideoView);
        mRemoteProxyVideoSink.setTarget(isSwappedFeeds ? mLocalVideoView : mRemoteVideoView);
    }

    private _PeerConnectionClient createPeerConnectionClient(Context context, boolean videoCallEnabled, List<PeerConnection.IceServer> iceServers, PeerConnectionEvents peerConnectionEvents) {
        Logger.d("[PeerConnectionClient] createPeerConnectionClient()");

        // Fixed media settings: VP8 video with hardware acceleration, OPUS audio, bitrate values
        // of 0, and all built-in audio processing left enabled.
        _PeerConnectionClient.PeerConnectionParameters mPeerConnectionParameters = new _PeerConnectionClient.PeerConnectionParameters(
                videoCallEnabled,      // videoCallEnabled
                0,                     // videoMaxBitrate
                "VP8",                 // videoCodec
                true,                  // videoCodecHwAcceleration
                false,                 // videoFlexFecEnabled
                0,                     // audioStartBitrate
                "OPUS",                // audioCodec
                false,                 // noAudioProcessing
                false,                 // useOpenSLES
                false,                 // disableBuiltInAEC
                false,                 // disableBuiltInAGC
                false,                 // disableBuiltInNS
                false);                // disableWebRtcAGCAndHPF
        mPeerConnectionClient = new _PeerConnectionClient(context, mEglBase, mPeerConnectionParameters, peerConnectionEvents);

        VideoCapturer videoCapturer = null;
        // Audio-only calls pass a null capturer to createPeerConnection.
        if (videoCallEnabled) {
            videoCapturer = mCameraManager.createVideoCapturer(context, true);
        }
        // Local frames go to the local proxy and remote frames to the remote sink list, so later
        // view changes only retarget the proxies.
        mPeerConnectionClient.createPeerConnection(mLocalProxyVideoSink, mRemoteSinks, videoCapturer, iceServers);

        return mPeerConnectionClient;
    }

    /**
     * Applies options in order: capture constraints, then views (which rebind the proxies), then
     * media enables, then a camera switch.
     */
    @UiThread
    void setCallOptions(CallOptions options) {
        if (options == null) return;

        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.setVideoConstraints(options.mVideoWidth, options.mVideoHeight, options.mVideoFps);
        }

        setLocalVideoView(options.mLocalVideoView);
        setRemoteVideoView(options.mRemoteVideoView);
        setVideoEnabled(options.mVideoEnabled);
        setAudioEnabled(options.mAudioEnabled);

        if (mPeerConnectionClient != null) {
            // Switches only when the current facing is known and differs, for example a front
            // camera active with mFrontCamera false. The switch runs with no completion handler.
            if (mCameraManager.isFrontCamera() != null && mCameraManager.isFrontCamera() != options.mFrontCamera) {
                switchCamera((CompletionHandler) null);
            }
        }
    }

    /**
     * Forwards the ICE server list, which may be null, to the inner client.
     */
    void setConfiguration(@Nullable List<PeerConnection.IceServer> iceServers) {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.setConfiguration(iceServers);
        }
    }

    /**
     * Wraps the MediaProjection permission result intent in a screen capturer whose stop callback
     * only logs; needs API 21.
     */
    @TargetApi(21)
    private VideoCapturer createScreenCapturer(Intent intent) {
        final MediaProjection.Callback mediaProjectionCallback = new MediaProjection.Callback() {
            @Override
            public void onStop() {
                Logger.d("[PeerConnectionClient] User revoked permission to capture the screen.");
            }
        };

        return new ScreenCapturerAndroid(intent, mediaProjectionCallback);
    }

    /**
     * Must run before the audio device getters and selectAudioDevice can return anything but their
     * empty or false defaults.
     */
    @UiThread
    void startAudioManager(Context context, boolean videoCallEnabled, _AppRTCAudioManager.AudioManagerEvents events) {
        Logger.d("[PeerConnectionClient] startAudioManager()");

        mAudioManager = _AppRTCAudioManager.create(context, videoCallEnabled);
        mAudioManager.start(events);
    }

    AudioDevice getCurrentAudioDevice() {
        AudioDevice currentDevice = null;
        if (mAudioManager != null) {
            currentDevice = mAudioManager.getSelectedAudioDevice();
        }

        return currentDevice;
    }

    Set<AudioDevice> getAvailableAudioDevices() {
        // Falls back to an empty set, not null, when audio was never started.
        Set<AudioDevice> availableDevices = new HashSet<>();
        if (mAudioManager != null) {
            availableDevices = mAudioManager.getAudioDevices();
        }

        return availableDevices;
    }

    VideoDevice getCurrentVideoDevice() {
        if (mCameraManager == null) {
            return null;
        }

        return mCameraManager.getCurrentVideoDevice();
    }

    List<VideoDevice> getAvailableVideoDevices() {
        if (mCameraManager == null) {
            return null;
        }

        return mCameraManager.getVideoDevices();
    }

    @UiThread
    boolean selectAudioDevice(AudioDevice device) {
        boolean result = false;
        if (mAudioManager != null) {
            // The fallback default follows the choice: speakerphone when speakerphone is picked,
            // earpiece for any other device. It is set without an update, before the actual
            // selection.
            if (device == AudioDevice.SPEAKERPHONE) {
                mAudioManager.setDefaultAudioDeviceWithoutUpdate(AudioDevice.SPEAKERPHONE);
            } else {
                mAudioManager.setDefaultAudioDeviceWithoutUpdate(AudioDevice.EARPIECE);
            }
            result = mAudioManager.selectAudioDevice(device);
        }

        return result;
    }

    void enableStatsEvents() {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD_MS);
        }
    }

    /**
     * While the inner client is null this and the other signaling calls are silently ignored;
     * isIceRestart asks for an offer that restarts ICE.
     */
    void createOffer(boolean isIceRestart) {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.createOffer(isIceRestart);
        }
    }

    void createAnswer() {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.createAnswer();
        }
    }

    void setRemoteDescription(SessionDescription sdp) {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.setRemoteDescription(sdp);
        }
    }

    void addRemoteIceCandidate(IceCandidate candidate) {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.addRemoteIceCandidate(candidate);
        }
    }

    void removeRemoteIceCandidates(IceCandidate[] candidates) {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.removeRemoteIceCandidates(candidates);
        }
    }

    /**
     * Returns the inner client's result, or false when there is no inner client.
     */
    boolean setVideoEnabled(boolean enabled) {
        if (mPeerConnectionClient != null) {
            return mPeerConnectionClient.setVideoEnabled(enabled);
        }

        return false;
    }

    boolean setAudioEnabled(boolean enabled) {
        if (mPeerConnectionClient != null) {
            return mPeerConnectionClient.setAudioEnabled(enabled);
        }

        return false;
    }

    void switchCamera(VideoDevice videoDevice, CompletionHandler handler) {
        // Only video calls can switch; otherwise the handler gets the SendBirdException for code
        // 1800401 and nothing changes.
        if (mPeerConnectionClient != null && mPeerConnectionClient.isVideoCallEnabled()) {
            mCameraManager.switchCamera(videoDevice, e -> {
                // After the switch the local view is asked to mirror again, and setMirror keeps
                // that only if the new camera faces front.
                if (mLocalVideoView != null) {
                    setMirror(mLocalVideoView, true);
                }
                if (handler != null) {
                    handler.onResult(e);
                }
            });
        } else {
            if (handler != null) {
                handler.onResult(SendBirdException.getSendBirdException(1800401));
            }
        }
    }

    /**
     * Same as the overload above, but without naming a target device.
     */
    void switchCamera(CompletionHandler handler) {
        if (mPeerConnectionClient != null && mPeerConnectionClient.isVideoCallEnabled()) {
            mCameraManager.switchCamera(e -> {
                if (mLocalVideoView != null) {
                    setMirror(mLocalVideoView, true);
                }
                if (handler != null) {
                    handler.onResult(e);
                }
            });
        } else {
            if (handler != null) {
                handler.onResult(SendBirdException.getSendBirdException(1800401));
            }
        }
    }

    /**
     * Each call flips both routing and mirroring between the two views.
     */
    void toggleSwappedFeeds() {
        setSwappedFeeds(!mIsSwappedFeeds);
    }

    /**
     * Has four cases: the same view, null, the current remote view, or a new view.
     */
    @UiThread
    void setLocalVideoView(SendBirdVideoView view) {
        // Setting the current view again does nothing, and null with no view set also returns
        // here.
        if (view == mLocalVideoView) return;

        // Clearing detaches and releases the view, then returns before setSwappedFeeds, so remote
        // routing is left as it was.
        if (view == null) {
            if (mLocalProxyVideoSink != null) {
                mLocalProxyVideoSink.setTarget(null);
            }

            mLocalVideoView.release();
            mLocalVideoView = null;
            return;
        } else if (view == mRemoteVideoView) {
            mLocalProxyVideoSink.setTarget(null);
            if (mLocalVideoView != null) {
                mLocalVideoView.release();
            }
            mLocalVideoView = view;
            mRemoteVideoView = null;
            mRemoteProxyVideoSink.setTarget(null);
        } else {
            if (mLocalProxyVideoSink != null) {
                mLocalProxyVideoSink.setTarget(null);
            }

            // A new view is released first, then initialised with the shared EGL context; the old
            // local view is released too.
            view.release();
            if (mLocalVideoView != null) {
                mLocalVideoView.release();
            }
            mLocalVideoView = view;
            mLocalVideoView.init(mEglBase.getEglBaseContext(), null);
        }

        // Rebinds both proxies and mirroring to the new pair and un-swaps the feeds.
        setSwappedFeeds(false);
    }

    /**
     * Mirrors setLocalVideoView for the remote role, with the same four cases.
     */
    @UiThread
    void setRemoteVideoView(SendBirdVideoView view) {
        if (view == mRemoteVideoView) return;

        if (view == null) {
            if (mRemoteProxyVideoSink != null) {
                mRemoteProxyVideoSink.setTarget(null);
            }

            mRemoteVideoView.release();
            mRemoteVideoView = null;
            return;
        } else if (view == mLocalVideoView) {
            mRemoteProxyVideoSink.setTarget(null);
            if (mRemoteVideoView != null) {
                mRemoteVideoView.release();
            }
            mRemoteVideoView = view;
            mLocalVideoView = null;
            mLocalProxyVideoSink.setTarget(null);
        } else {
            if (mRemoteProxyVideoSink != null) {
                mRemoteProxyVideoSink.setTarget(null);
            }

            view.release();
            if (mRemoteVideoView != null) {
                mRemoteVideoView.release();
            }
            mRemoteVideoView = view;
            mRemoteVideoView.init(mEglBase.getEglBaseContext(), null);
        }

        setSwappedFeeds(false);
    }

    @UiThread
    void close() {
        // Targets are cleared before the views are released, so no frame is sent to a released
        // view.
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
        if (mAudioManager != null) {
            mAudioManager.stop();
            mAudioManager = null;
        }

        // The connection closes last, after the views, the file renderer and audio are let go.
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.close();
        }
    }
}
