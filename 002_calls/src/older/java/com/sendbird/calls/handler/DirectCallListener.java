package com.sendbird.calls.handler;

import com.sendbird.calls.AudioDevice;
import com.sendbird.calls.DirectCall;

import java.util.List;
import java.util.Set;

/**
 * <p>
 * The callee specifies a class instance inherited from DirectCallListener,
 * which provides methods for the required actions
 * in the lifecycle of the DirectCall, during and after the call.
 * </p>
 */
public abstract class DirectCallListener {
    /**
     * Dispatched when the call is being dialed to the callee.
     */
    public void onEstablished(DirectCall call) {}

    /**
     * Dispatched when the callee answers the call.
     */
    public abstract void onConnected(DirectCall call);

    /**
     * Dispatched when the callee or the caller (in caller's other devices) ends the call.
     */
    public abstract void onEnded(DirectCall call);

    /**
     * Dispatched when the caller or the callee (in callee's other devices) change the remote video settings state.
     */
    public void onRemoteVideoSettingsChanged(DirectCall call) {}

    /**
     * Dispatched when the caller or the callee (in caller's other devices) changes the local video settings state.
     */
    public void onLocalVideoSettingsChanged(DirectCall call) {}

    /**
     * Dispatched when the caller's (or callee's) audio setting has been changed.
     */
    public void onRemoteAudioSettingsChanged(DirectCall call) {}

    /**
     * Dispatched when the custom items have changed in real time on the other end of the call.
     */
    public void onCustomItemsUpdated(DirectCall call, List<String> updatedKeys) {}

    /**
     * Dispatched when the initialization of the custom Items occurs,
     * or when the custom items are deleted in real time on the other end of the call.
     */
    public void onCustomItemsDeleted(DirectCall call, List<String> deletedKeys) {}

    /**
     * Dispatched when the local user's network connection is lost and internal reconnection is in progress.
     */
    public void onReconnecting(DirectCall call) {}

    /**
     * Dispatched when the user connects to the network after a while when he/she loses their network connection
     * and internal reconnection is in progress.
     */
    public void onReconnected(DirectCall call) {}

    /**
     * Dispatched when the user's speaker has changed.
     */
    public void onAudioDeviceChanged(DirectCall call, AudioDevice currentAudioDevice, Set<AudioDevice> availableAudioDevices) {}
}
