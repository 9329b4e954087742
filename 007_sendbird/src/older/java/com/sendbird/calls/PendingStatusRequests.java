/*
 * Holds the last local video and audio toggles. On send, it reports only those that differ from
 * the call's initial state.
 */
package com.sendbird.calls;

class PendingStatusRequests {
    /**
     * Null means never set, and a null field sends nothing.
     */
    private Boolean mIsLocalVideoEnabled;
    private Boolean mIsLocalAudioEnabled;

    void setLocalVideoEnabled(boolean enabled) {
        mIsLocalVideoEnabled = enabled;
    }

    void setLocalAudioEnabled(boolean enabled) {
        mIsLocalAudioEnabled = enabled;
    }

    void send(CommandSender sender, String callId, boolean isInitialLocalVideoEnabled, boolean isInitialLocalAudioEnabled) {
        if (sender == null || callId == null) return;

        // Example: with initial video true, setLocalVideoEnabled(false) gives one
        // VideoStatusRequest carrying false; setting it back to true sends nothing. Requests go
        // out without a response handler.
        if (mIsLocalVideoEnabled != null && isInitialLocalVideoEnabled != mIsLocalVideoEnabled) {
            VideoStatusRequest request = new VideoStatusRequest(callId, mIsLocalVideoEnabled);
            sender.send(request, null);
        }

        if (mIsLocalAudioEnabled != null && isInitialLocalAudioEnabled != mIsLocalAudioEnabled) {
            AudioStatusRequest request = new AudioStatusRequest(callId, mIsLocalAudioEnabled);
            sender.send(request, null);
        }
    }
}
