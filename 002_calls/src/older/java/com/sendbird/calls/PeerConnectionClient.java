/*
 * Wraps one WebRTC peer connection for a call together with camera handling, audio routing and the
 * local and remote video views. Two ProxyVideoSink objects are handed to the peer connection once,
 * when it is created; later view changes, swaps and close only retarget those proxies, so views
 * can be attached, exchanged or released without touching the connection. Signaling calls such as
 * createOffer and addRemoteIceCandidate are forwarded to the inner _PeerConnectionClient, while
 * mirroring follows the camera facing and the swap flag. close detaches the proxies before
 * releasing views, then stops audio and closes the connection.
 */
package com.sendbird.calls;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.support.annotation.NonNull;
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
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFileRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

class PeerConnectionClient {
    /**
     * Forwards frames to a changeable target and drops them while the target is null. Both methods
     * lock the proxy, so setTarget waits for a frame in progress, and once it returns no later
     * frame reaches the old target.
     */
    private static class ProxyVideoSink implements VideoSink {
        private VideoSink mTarget;

        @Override
        public synchronized void onFrame(VideoFrame frame) {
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
     * Created once per client, passed to the peer connection, and used to init every view set
     * through this class.
     */
    private final EglBase mEglBase = EglBase.create();
    private _PeerConnectionClient mPeerConnectionClient;
    private _AppRTCAudioManager mAudioManager;
    private CameraManager mCameraManager;
    private SendBirdVideoView mRemoteVideoView;
    private ProxyVideoSink mRemoteProxyVideoSink = new ProxyVideoSink();
    private SendBirdVideoView mLocalVideoView;
    private ProxyVideoSink mLocalProxyVideoSink = new ProxyVideoSink();
    /**
     * Holds only the remote proxy after initViewRenderers, and is passed to createPeerConnection
     * as the remote sink list.
     */
    private List<VideoSink> mRemoteSinks = new ArrayList<>();
    private VideoFileRenderer mRemoteVideoFileRenderer;
    /**
     * When true, camera frames go to the remote view and remote frames go to the local view.
     */
    private boolean mIsSwappedFeeds;

    /**
     * The camera manager must exist before ready runs, because the capturer is created from it.
     * When the camera disconnects, video is turned off with isCallOption false and the capture
     * source is stopped.
     */
    PeerConnectionClient(Context context, boolean isVideoCall, PeerConnectionEvents peerConnectionEvents) {
        mCameraManager = new CameraManager(context);
        mPeerConnectionClient = ready(context, isVideoCall, peerConnectionEvents);
        mCameraManager.setCameraDisconnectedListener(() -> {
            mPeerConnectionClient.setVideoEnabled(false, mCameraManager.getCameraState(), false);
            mPeerConnectionClient.stopVideoSource();
        });
    }

    private _PeerConnectionClient ready(Context context, boolean isVideoCall, PeerConnectionEvents peerConnectionEvents) {
        initViewRenderers();
        _PeerConnectionClient peerConnectionClient = createPeerConnectionClient(context, isVideoCall, peerConnectionEvents);
        return peerConnectionClient;
    }

    /**
     * Runs before any view is set, so setSwappedFeeds only resets the flag and points both proxies
     * at null views.
     */
    private void initViewRenderers() {
        Logger.d("[PeerConnectionClient] initViewRenderers()");
        mRemoteSinks.clear();
        mRemoteSinks.add(mRemoteProxyVideoSink);
        setSwappedFeeds(false /* isSwappedFeeds */);
    }

    /**
     * Mirrors only when asked to and the camera reports front-facing; an unknown facing (null)
     * counts as not front. For example, tryToMirror true with a back camera gives false, and
     * tryToMirror false never mirrors.
     */
    private void setMirror(SendBirdVideoView videoView, boolean tryToMirror) {
        if (null != videoView) {
            Boolean isFrontCamera = mCameraManager.isFrontCamera();
            boolean doMirror = tryToMirror;
            if (tryToMirror && (isFrontCamera == null || !isFrontCamera)) {
                doMirror = false;
            }

            Logger.d("[PeerConnectionClient] setMirror(mirror: " + doMirror + ") => isFrontCamera: " + isFrontCamera);
            videoView.setMirror(doMirror);
        }
    }

    /**
     * Unswapped, the camera feed goes to the local view, which may be mirrored, and the remote
     * feed goes to the remote view unmirrored. Swapped, the views exchange feeds and the mirror
     * request moves with the camera feed to the remote view. Called after every view change so
     * that proxies and mirroring match the current fields.
     */
    private void setSwappedFeeds(boolean isSwappedFeeds) {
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

    /**
     * Also stores the new client in mPeerConnectionClient before returning it. A capturer is
     * created only for video calls; voice calls pass null.
     */
    private _PeerConnectionClient createPeerConnectionClient(Context context, boolean isVideoCall, PeerConnectionEvents peerConnectionEvents) {
        Logger.d("[PeerConnectionClient] createPeerConnectionClient()");

        _PeerConnectionClient.PeerConnectionParameters mPeerConnectionParameters =
                new _PeerConnectionClient.PeerConnectionParameters(
                        /** videoCallEnabled */ isVideoCall,
                        /** videoMaxBitrate */ 0,
                        /** videoCodec */ "VP8",
                        /** videoCodecHwAcceleration */ true,
                        /** videoFlexFecEnabled */ false,
                        /** audioStartBitrate */ 0,
                        /** audioCodec */ "OPUS",
                        /** noAudioProcessing */ false,
                        /** useOpenSLES */ false,
                        /** disableBuiltInAEC */ false,
                        /** disableBuiltInAGC */ false,
                        /** disableBuiltInNS */ false,
                        /** disableWebRtcAGCAndHPF */ false);
        mPeerConnectionClient = new _PeerConnectionClient(context, mEglBase, mPeerConnectionParameters, peerConnectionEvents);

        VideoCapturer videoCapturer = null;
        if (isVideoCall) {
            videoCapturer = mCameraManager.createVideoCapturer(context, true);
        }

        mPeerConnectionClient.createPeerConnection(mLocalProxyVideoSink, mRemoteSinks, videoCapturer);
        return mPeerConnectionClient;
    }

    @UiThread
    void setCallOptions(CallOptions callOptions) {
        if (callOptions == null) {
            return;
        }
        // set video constraints
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.setVideoConstraints(callOptions.mVideoWidth, callOptions.mVideoHeight, callOptions.mVideoFps);
        }
        // local video view
        setLocalVideoView(callOptions.mLocalVideoView);
        // remote video view
        setRemoteVideoView(callOptions.mRemoteVideoView);
        // camera enabled
        setVideoEnabled(callOptions.mVideoEnabled, true);
        // audio enabled
        setAudioEnabled(callOptions.mAudioEnabled);
        // front camera enabled
        if (mPeerConnectionClient != null
                && mCameraManager.isFrontCamera() != null
                && mCameraManager.isFrontCamera().booleanValue() != callOptions.mFrontCamera) {
            switchCamera((CompletionHandler) null);
        }
    }

    void setConfiguration(@Nullable List<PeerConnection.IceServer> iceServers, TransportPolicy transportPolicy) {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.setConfiguration(iceServers, transportPolicy);
        }
    }

    @TargetApi(21)
    private VideoCapturer createScreenCapturer(Intent mediaProjectionPermissionResultData) {
        return new ScreenCapturerAndroid(mediaProjectionPermissionResultData, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                Logger.d("[PeerConnectionClient] User revoked permission to capture the screen.");
            }
        });
    }

    @UiThread
    void startAudioManager(Context context, boolean isVideoCall, _AppRTCAudioManager.AudioManagerEvents audioManagerEvents) {
        Logger.d("[PeerConnectionClient] startAudioManager()");
        if (mAudioManager == null) {
            mAudioManager = _AppRTCAudioManager.create(context, isVideoCall);
            mAudioManager.start(audioManagerEvents);
        }
    }

    @Nullable
    AudioDevice getCurrentAudioDevice() {
        AudioDevice currentAudioDevice = null;
        if (mAudioManager != null) {
            currentAudioDevice = mAudioManager.getSelectedAudioDevice();
        }
        return currentAudioDevice;
    }

    @NonNull
    Set<AudioDevice> getAvailableAudioDevices() {
        Set<AudioDevice> availableDevices = new HashSet<>();
        if (mAudioManager != null) {
            availableDevices = mAudioManager.getAudioDevices();
        }
        return availableDevices;
    }

    @Nullable
    VideoDevice getCurrentVideoDevice() {
        if (mCameraManager == null) {
            return null;
        }
        return mCameraManager.getCurrentVideoDevice();
    }

    @Nullable
    List<VideoDevice> getAvailableVideoDevices() {
        if (mCameraManager == null) {
            return null;
        }
        return mCameraManager.getVideoDevices();
    }

    @UiThread
    boolean selectAudioDevice(AudioDevice device) {
        boolean ok = false;
        if (mAudioManager != null) {
            if (device == AudioDevice.SPEAKERPHONE) {
                mAudioManager.setDefaultAudioDeviceWithoutUpdate(AudioDevice.SPEAKERPHONE);
            } else {
                mAudioManager.setDefaultAudioDeviceWithoutUpdate(AudioDevice.EARPIECE);
            }
            ok = mAudioManager.selectAudioDevice(device);
        }
        return ok;
    }

    void getStats(RTCStatsCollectorCallback resultCallback) {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.getStats(resultCallback);
        }
    }

    void createOffer(boolean isIceRestart) {
        if (mPeerConnectionClient != null) mPeerConnectionClient.createOffer(isIceRestart);
    }

    void createAnswer() {
        if (mPeerConnectionClient != null) mPeerConnectionClient.createAnswer();
    }

    void setRemoteDescription(SessionDescription sdp) {
        if (mPeerConnectionClient != null) mPeerConnectionClient.setRemoteDescription(sdp);
    }

    void addRemoteIceCandidate(IceCandidate candidate) {
        if (mPeerConnectionClient != null) mPeerConnectionClient.addRemoteIceCandidate(candidate);
    }

    void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        if (mPeerConnectionClient != null) mPeerConnectionClient.removeRemoteIceCandidates(candidates);
    }

    boolean isVideoEnabled() {
        if (mPeerConnectionClient != null) {
            return mPeerConnectionClient.isVideoEnabled();
        }
        return false;
    }

    void setVideoEnabled(boolean enable, boolean isCallOption) {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.setVideoEnabled(enable, mCameraManager.getCameraState(), isCallOption);
        }
    }

    boolean setAudioEnabled(boolean enable) {
        if (mPeerConnectionClient != null) {
            return mPeerConnectionClient.setAudioEnabled(enable);
        }
        return false;
    }

    void switchCamera(@Nullable VideoDevice videoDevice, @Nullable CompletionHandler handler) {
        // Works only for a video call with a live client; otherwise the handler gets the exception
        // for code 1800401. After the switch, mirroring is requested again for the local view with
        // the new facing, whether or not the switch reported an error.
        if (mPeerConnectionClient != null && mPeerConnectionClient.isVideoCallEnabled()) {
            mCameraManager.switchCamera(videoDevice, e -> {
                if (mLocalVideoView != null) setMirror(mLocalVideoView, true);
                if (handler != null) handler.onResult(e);
            });
        } else {
            if (handler != null) handler.onResult(SendBirdException.getSendBirdException(1800401));
        }
    }

    /**
     * Same flow as the overload above, without naming a target device.
     */
    void switchCamera(@Nullable CompletionHandler handler) {
        if (mPeerConnectionClient != null && mPeerConnectionClient.isVideoCallEnabled()) {
            mCameraManager.switchCamera(e -> {
                if (mLocalVideoView != null) setMirror(mLocalVideoView, true);
                if (handler != null) handler.onResult(e);
            });
        } else {
            if (handler != null) handler.onResult(SendBirdException.getSendBirdException(1800401));
        }
    }

    void toggleSwappedFeeds() {
        setSwappedFeeds(!mIsSwappedFeeds);
    }

    @UiThread
    void setLocalVideoView(@Nullable SendBirdVideoView video) {
        // For the same view nothing changes. For null, the local proxy is detached and the current
        // view released; that view is non-null here because the both-null case already returned.
        if (video == mLocalVideoView) return;
        if (video == null) {
            if (mLocalProxyVideoSink != null) mLocalProxyVideoSink.setTarget(null);
            mLocalVideoView.release();
            mLocalVideoView = null;
            return;
        }

        // Moving the remote view into the local slot keeps its existing init, so it is not
        // released; the remote slot and proxy are cleared.
        if (video == mRemoteVideoView) {
            mLocalProxyVideoSink.setTarget(null);
            if (mLocalVideoView != null) mLocalVideoView.release();
            mLocalVideoView = video;
            mRemoteVideoView = null;
            mRemoteProxyVideoSink.setTarget(null);
        } else {
            // For a new view, every proxy that may target the old local view is detached first
            // (the remote proxy does when swapped). The old view is then released, and the new
            // view is released and initialized on the shared EGL context before setSwappedFeeds
            // reattaches the proxies.
            if (mLocalProxyVideoSink != null) mLocalProxyVideoSink.setTarget(null);
            if (mIsSwappedFeeds) mRemoteProxyVideoSink.setTarget(null);
            video.release();
            if (mLocalVideoView != null) mLocalVideoView.release();
            mLocalVideoView = video;
            mLocalVideoView.init(mEglBase.getEglBaseContext(), null);
        }

        setSwappedFeeds(mIsSwappedFeeds);

        // Restarts capture when video is enabled but the capturer is stopped, so a local view
        // attached after a stop receives frames again.
        if (mPeerConnectionClient.isVideoEnabled() && mPeerConnectionClient.isVideoCapturerStopped()) {
            mPeerConnectionClient.startVideoSource();
        }
    }

    @UiThread
    void setRemoteVideoView(@Nullable SendBirdVideoView video) {
        // Same cases as setLocalVideoView with the slots exchanged, except that capture is never
        // restarted here.
        if (video == mRemoteVideoView) return;
        if (video == null) {
            if (mRemoteProxyVideoSink != null) mRemoteProxyVideoSink.setTarget(null);
            mRemoteVideoView.release();
            mRemoteVideoView = null;
            return;
        }

        if (video == mLocalVideoView) {
            mRemoteProxyVideoSink.setTarget(null);
            if (mRemoteVideoView != null) mRemoteVideoView.release();
            mRemoteVideoView = video;
            mLocalVideoView = null;
            mLocalProxyVideoSink.setTarget(null);
        } else {
            if (mRemoteProxyVideoSink != null) mRemoteProxyVideoSink.setTarget(null);
            if (mIsSwappedFeeds) mLocalProxyVideoSink.setTarget(null);
            video.release();
            if (mRemoteVideoView != null) mRemoteVideoView.release();
            mRemoteVideoView = video;
            mRemoteVideoView.init(mEglBase.getEglBaseContext(), null);
        }

        setSwappedFeeds(mIsSwappedFeeds);
    }

    @UiThread
    void close() {
        mIsSwappedFeeds = false;
        if (mLocalProxyVideoSink != null) mLocalProxyVideoSink.setTarget(null);
        if (mRemoteProxyVideoSink != null) mRemoteProxyVideoSink.setTarget(null);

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

        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.close();
        }
    }
}
