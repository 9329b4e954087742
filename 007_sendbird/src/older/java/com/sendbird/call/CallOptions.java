/*
 * Call settings: video, audio and front camera default to on, while video size and frame rate
 * default to zero.
 */
package com.sendbird.call;

public class CallOptions {
    boolean mVideoEnabled = true, mAudioEnabled = true, mFrontCamera = true;
    int mVideoWidth = 0, mVideoHeight = 0, mVideoFps = 0;
    SendBirdVideoView mLocalVideoView, mRemoteVideoView;

    public CallOptions setAudioEnabled(boolean isAudioEnabled) {
        mAudioEnabled = isAudioEnabled;
        return this;
    }
}
