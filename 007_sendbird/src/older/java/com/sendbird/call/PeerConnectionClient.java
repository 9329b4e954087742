/*
 * Wraps one _PeerConnectionClient for a call and connects local and remote video views, a camera
 * capturer and an audio manager to it. The constructor runs ready(), which posts view setup to the
 * UI thread, builds the peer connection around proxy sinks, applies the starting audio and video
 * flags, and posts the audio manager start. Later calls for offers, answers, SDP, ICE, media
 * toggles and camera switching go straight to the wrapped client, and do nothing while it is null.
 * close() detaches the proxies, releases the views and the file renderer, stops the audio manager
 * on the UI thread and closes the wrapped client.
 */
package com.sendbird.call;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

import com.sendbird.call.handler.CompletionHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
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
     * Period in milliseconds handed to enableStatsEvents, so stats are reported once per second.
     */
    private static final int STAT_CALLBACK_PERIOD_MS = 1000;

    /**
     * Assigned inside createPeerConnectionClient and then again by the constructor with the same
     * object; every delegating method checks it for null first.
     */
    private _PeerConnectionClient mPeerConnectionClient;

    /**
     * When true, the local feed is drawn in the remote view and the remote feed in the local view.
     */
    private boolean mIsSwappedFeeds;
    /**
     * The peer connection is given these proxies instead of the views, so the render target can be
     * swapped or cleared without touching the connection.
     */
    private ProxyVideoSink mRemoteProxyVideoSink = new ProxyVideoSink();
    private ProxyVideoSink mLocalProxyVideoSink = new ProxyVideoSink();
    /**
     * After initViewRenderers this list holds exactly one entry, mRemoteProxyVideoSink, and the
     * list itself is passed to createPeerConnection.
     */
    private List<VideoSink> mRemoteSinks = new ArrayList<>();

    private SendBirdVideoView mLocalVideoView;
    private SendBirdVideoView mRemoteVideoView;

    private VideoFileRenderer mRemoteVideoFileRenderer;
    private _AppRTCAudioManager mAudioManager;
    /**
     * Volatile because close() sets it while startAudioManager reads it inside a task posted to
     * the UI thread.
     */
    private volatile boolean mIsClosed;

    /**
     * Forwards each frame to the current target, or drops it when no target is set. onFrame and
     * setTarget share the instance lock, so once setTarget(null) returns, no frame is still being
     * delivered to the old target.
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
            mTarget = target;
        }
    }

    PeerConnectionClient(Context context,
                         boolean isVideoCall,
                         CallOptions callOptions,
                         List<PeerConnection.IceServer> iceServers,
                         _PeerConnectionClient.PeerConnectionEvents peerConnectionEvents) {
        mPeerConnectionClient = ready(context,
                isVideoCall,
                callOptions,
                iceServers,
                peerConnectionEvents);
    }
    
    /**
     * Order matters: createPeerConnectionClient stores the wrapped client in mPeerConnectionClient
     * before setStartOptions runs, and that is what lets setVideoEnabled and setAudioEnabled reach
     * it during construction. View init and audio manager start are handed to
     * SendBirdCall.runOnUIThread and are not awaited here.
     */
    private _PeerConnectionClient ready(Context context,
                                       boolean isVideoCall,
                                       CallOptions callOptions,
                                       List<PeerConnection.IceServer> iceServers,
                                       _PeerConnectionClient.PeerConnectionEvents peerConnectionEvents) {
        // One EglBase is shared by both view inits and the wrapped client.
        EglBase eglBase = EglBase.create();
        SendBirdCall.runOnUIThread(() -> {
            initViewRenderers(callOptions, eglBase);
        });

        _PeerConnectionClient peerConnectionClient = createPeerConnectionClient(context,
                isVideoCall,
                callOptions,
                eglBase,
                iceServers,
                peerConnectionEvents);
        setStartOptions(callOptions);
        SendBirdCall.runOnUIThread(() -> startAudioManager(context, isVideoCall));

        return peerConnectionClient;
    }

    /**
     * Either view in CallOptions may be null. A null view is skipped here, and a proxy pointing at
     * it drops its frames. Clearing mRemoteSinks first keeps it at one entry, and
     * setSwappedFeeds(false) points each proxy at its own view.
     */
    private void initViewRenderers(CallOptions callOptions, EglBase eglBase) {
        Logger.d("[PeerConnectionClient] initViewRenderers()");

        mLocalVideoView = callOptions.mLocalVideoView;
        mRemoteVideoView = callOptions.mRemoteVideoView;
        if (mLocalVideoView != null) {
            mLocalVideoView.init(eglBase.getEglBaseContext(), null);
        }
        if (mRemoteVideoView != null) {
            mRemoteVideoView.init(eglBase.getEglBaseContext(), null);
        }

        mRemoteSinks.clear();
        mRemoteSinks.add(mRemoteProxyVideoSink);
        setSwappedFeeds(false);
    }

    /**
     * Routes the proxies so that whichever view shows the local feed is the mirrored one.
     * Unswapped, mLocalVideoView shows the local feed and mirrors while mRemoteVideoView does not.
     * Swapped, mRemoteVideoView shows the local feed and mirrors.
     */
    private void setSwappedFeeds(boolean isSwappedFeeds) {
        mIsSwappedFeeds = isSwappedFeeds;
        mLocalProxyVideoSink.setTarget(isSwappedFeeds ? mRemoteVideoView : mLocalVideoView);
        mRemoteProxyVideoSink.setTarget(isSwappedFeeds ? mLocalVideoView : mRemoteVideoView);

        if (mLocalVideoView != null) {
            mLocalVideoView.setMirror(!isSwappedFeeds);
        }
        if (mRemoteVideoView != null) {
            mRemoteVideoView.setMirror(isSwappedFeeds);
        }
    }

    private _PeerConnectionClient createPeerConnectionClient(Context context,
                               boolean isVideoCall,
                               CallOptions options,
                               EglBase eglBase,
                               List<PeerConnection.IceServer> iceServers,
                               _PeerConnectionClient.PeerConnectionEvents peerConnectionEvents) {
        Logger.d("[PeerConnectionClient] createPeerConnectionClient()");
        // Only width, height and fps come from CallOptions; the codec names VP8 and OPUS and every
        // other flag are fixed here.
        _PeerConnectionClient.PeerConnectionParameters mPeerConnectionParameters =
                new _PeerConnectionClient.PeerConnectionParameters(
                        isVideoCall, false,
                        false, options.mVideoWidth,
                        options.mVideoHeight, options.mVideoFps,
                        0, "VP8", true,
                        false, 0, "OPUS", false,
                        false, false, false,
                        false, false, false,
                        false, false,
                        null);
        mPeerConnectionClient = new _PeerConnectionClient(
                context, eglBase, mPeerConnectionParameters, peerConnectionEvents);

        VideoCapturer videoCapturer = null;
        // A null file makes createVideoCapturer choose a camera; the result is null if no camera
        // could be opened.
        videoCapturer = createVideoCapturer(context, options.mFrontCamera, null);
        // The factory has to exist before createPeerConnection, which receives the local proxy,
        // the remote sink list, the capturer and the ICE servers.
        mPeerConnectionClient.createPeerConnectionFactory(new PeerConnectionFactory.Options());
        mPeerConnectionClient.createPeerConnection(mLocalProxyVideoSink, mRemoteSinks, videoCapturer, iceServers);

        return mPeerConnectionClient;
    }

    /**
     * MediaProjection requires API 21, which is why the annotation is here; the stop callback only
     * logs.
     */
    @TargetApi(21)
    private VideoCapturer createScreenCapturer(Intent mediaProjectionPermissionResultData) {
        return new ScreenCapturerAndroid(
                mediaProjectionPermissionResultData, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                Logger.d("[PeerConnectionClient] User revoked permission to capture the screen.");
            }
        });
    }

    /**
     * A file source takes priority and gives null if it cannot be opened. Without a file, the
     * Camera2 API is used when the device supports it and Camera1 otherwise.
     */
    private VideoCapturer createVideoCapturer(Context context, boolean isFrontCamera,
            File videoCapturerFile) {
        VideoCapturer videoCapturer = null;
        if (videoCapturerFile != null) {
            try {
                videoCapturer = new FileVideoCapturer(videoCapturerFile.getPath());
            } catch (IOException e) {
                return null;
            }
        } else if (Camera2Enumerator.isSupported(context)) {
            videoCapturer = createCameraCapturer(new Camera2Enumerator(context), isFrontCamera);
        } else {
            videoCapturer = createCameraCapturer(new Camera1Enumerator(true), isFrontCamera);
        }

        return videoCapturer;
    }

    /**
     * Tries cameras facing the requested way first, then any camera facing another way, and
     * returns the first capturer that is created. Returns null when no camera is listed or none
     * can be opened. Example: asking for the front camera on a device with only a back camera
     * gives the back camera.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator, boolean isFrontCamera) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        if (isFrontCamera) {
            for (String deviceName : deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }

            // No front camera produced a capturer, so fall back to any camera that is not
            // front-facing.
            for (String deviceName : deviceNames) {
                if (!enumerator.isFrontFacing(deviceName)) {
                    VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
        } else {
            for (String deviceName : deviceNames) {
                if (enumerator.isBackFacing(deviceName)) {
                    VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
            // No back camera produced a capturer, so fall back to any camera that is not
            // back-facing.
            for (String deviceName : deviceNames) {
                if (!enumerator.isBackFacing(deviceName)) {
                    VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
        }

        return null;
    }

    private void setStartOptions(CallOptions callOptions) {
        setVideoEnabled(callOptions.mVideoEnabled);
        setAudioEnabled(callOptions.mAudioEnabled);
    }

    /**
     * Runs as a task posted from ready(), so it may run after close(); the flag check skips
     * creating an audio manager once close() has run. Audio-only calls default to the earpiece,
     * while video calls keep the manager's own default device.
     */
    private void startAudioManager(Context context, boolean isVideoCall) {
        Logger.d("[PeerConnectionClient] startAudioManager()");
        if (mIsClosed) {
            return;
        }
        mAudioManager = _AppRTCAudioManager.create(context);
        // The device-change callback is empty, so changes of audio device are not passed on.
        mAudioManager.start(new _AppRTCAudioManager.AudioManagerEvents() {
            @Override
            public void onAudioDeviceChanged(SendBirdCall.AudioDevice selectedAudioDevice,
            Set<SendBirdCall.AudioDevice> availableAudioDevices) {
            }
        });

        if (!isVideoCall) {
            mAudioManager.setDefaultAudioDevice(SendBirdCall.AudioDevice.EARPIECE);
        }
    }

    void enableStatsEvents() {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD_MS);
        }
    }

    /**
     * This method and the delegates after it forward to the wrapped client, and silently do
     * nothing while it is null.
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

    void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.removeRemoteIceCandidates(candidates);
        }
    }

    void setVideoEnabled(final boolean enable) {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.setVideoEnabled(enable);
        }
    }

    void setAudioEnabled(final boolean enable) {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.setAudioEnabled(enable);
        }
    }

    /**
     * The wrapped client's error result is delivered to handler through
     * SendBirdCall.runOnThreadOption; with a null handler the result is dropped.
     */
    void switchCamera(final CompletionHandler handler) {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.switchCamera((error) -> {
                if (handler != null) {
                    SendBirdCall.runOnThreadOption(() -> {
                        handler.onResult(error);
                    });
                }
            });
        }
    }

    void toggleSwappedFeeds() {
        setSwappedFeeds(!mIsSwappedFeeds);
    }

    /**
     * The proxies are detached before the views are released, so no frame reaches a released view.
     * mIsClosed is set before the audio stop is posted, so a pending startAudioManager task will
     * not start a new manager.
     */
    void close() {
        mIsSwappedFeeds = false;
        if (mRemoteProxyVideoSink != null) {
            mRemoteProxyVideoSink.setTarget(null);
        }
        if (mLocalProxyVideoSink != null) {
            mLocalProxyVideoSink.setTarget(null);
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
        mIsClosed = true;
        SendBirdCall.runOnUIThread(() -> {
            if (mAudioManager != null) {
                mAudioManager.stop();
                mAudioManager = null;
            }
        });

        mPeerConnectionClient.close();
    }
}
