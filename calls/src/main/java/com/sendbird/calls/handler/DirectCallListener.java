package com.sendbird.calls.handler;

import com.sendbird.calls.AudioDevice;
import com.sendbird.calls.DirectCall;

import java.util.List;
import java.util.Set;

/**
 * Subclasses must implement only onConnected and onEnded, because those are the only abstract
 * methods. Every other callback defaults to an empty body, so an override is needed only for the
 * events a subclass handles, and any event that is not overridden is silently ignored. Because
 * this is an abstract class rather than an interface, a listener cannot extend another class at
 * the same time. Adding a new abstract method would break every existing subclass, while adding
 * one with an empty body would not.
 */
public abstract class DirectCallListener {
    /**
     * Callback called when the call is established before the peer has accepted the call request.
     * @param call is the object containing information about the call required in order to make further actions.
     */
    public void onEstablished(DirectCall call) {}
    /**
     * Callback called when the callee accepts a call.
     * @param call is the object containing information about the call required in order to make further actions.
     */
    public abstract void onConnected(DirectCall call);
    /**
     * Callback called when the user requests to end the call.
     * @param call is the object containing information about the call required in order to make further actions.
     */
    public abstract void onEnded(DirectCall call);
    /**
     * Callback that is called when the peer enables or disables the remote video.
     * @param call is the object containing information about the call required in order to make further actions.
     */
    public void onRemoteVideoSettingsChanged(DirectCall call) {}
    /**
     * Dispatched when the caller or the callee (in caller's other devices) changes the local video settings state.
     * @param call is the object containing information about the call required in order to make further actions.
     */
    public void onLocalVideoSettingsChanged(DirectCall call) {}
    /**
     * Callback that is called when the peer enables or disables the remote audio.
     * @param call is the object containing information about the call required in order to make further actions.
     */
    public void onRemoteAudioSettingsChanged(DirectCall call) {}
    /**
     * Callback called when the call's remote custom items the user has listened to are updated.
     * @param call is the object containing information about the call required in order to make further actions.
     * @param updatedKeys the keys that were updated
     */
    public void onCustomItemsUpdated(DirectCall call, List<String> updatedKeys) {}
    /**
     * Callback called when the call's remote custom items the user has listened to are deleted.
     * @param call is the object containing information about the call required in order to make further actions.
     * @param deletedKeys the keys that were deleted
     */
    public void onCustomItemsDeleted(DirectCall call, List<String> deletedKeys) {}
    /**
     * Callback called when the call is reconnecting.
     * @param call is the object containing information about the call required in order to make further actions.
     */
    public void onReconnecting(DirectCall call) {}
    /**
     * Callback called when the call is reconnected.
     * @param call is the object containing information about the call required in order to make further actions.
     */
    public void onReconnected(DirectCall call) {}
    /**
     * Callback called when the audio output changed.
     *
     * @param call is the object containing information about the call required in order to make further actions.
     * @param currentAudioDevice contains current audio device.
     * @param availableAudioDevices contains current available audio device types.
     */
    public void onAudioDeviceChanged(DirectCall call, AudioDevice currentAudioDevice, Set<AudioDevice> availableAudioDevices) {}
    /**
     * Callback called when the remote user starts or stops recording the call.
     * @param call is the object containing information about the call required in order to make further actions.
     */
    public void onRemoteRecordingStatusChanged(DirectCall call) {}
    /**
     * Callback called on the caller's side when the callee's device has received the dial.
     * @param call is the object containing information about the call required in order to make further actions.
     */
    public void onCalleeDialReceived(DirectCall call) {}
    /**
     * Callback called when the local or the remote user holds or unholds the call.
     * @param call is the object containing information about the call required in order to make further actions.
     * @param isLocalUser true when the local user changed the hold status.
     * @param isUserOnHold true when that user put the call on hold, false when they released it.
     */
    public void onUserHoldStatusChanged(DirectCall call, boolean isLocalUser, boolean isUserOnHold) {}
}
