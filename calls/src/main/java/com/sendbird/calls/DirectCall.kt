package com.sendbird.calls

import android.content.Intent
import com.sendbird.calls.handler.CaptureVideoViewHandler
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.handler.ConnectionQualityListener
import com.sendbird.calls.handler.CustomItemsHandler
import com.sendbird.calls.handler.DirectCallListener
import com.sendbird.calls.handler.RecordingStartedHandler

/**
 * A one-to-one call, dialed by this user or received from another. Obtained from
 * SendBirdCall.dial, SendBirdCallListener.onRinging or SendBirdCall.getCall.
 */
interface DirectCall {
    /**
     * The ID of the call; null until the server has acknowledged the dial.
     */
    val callId: String?

    /**
     * True for a video call, false for an audio call.
     */
    val isVideoCall: Boolean

    /**
     * Whether the call is held by the local or the remote user.
     */
    val isOnHold: Boolean

    /**
     * The role of the local user in the call.
     */
    val myRole: DirectCallUserRole?

    /**
     * How the incoming call reached this device.
     */
    val ringingSource: RingingSource?

    /**
     * The user who dialed the call.
     */
    val caller: DirectCallUser?

    /**
     * The user who was dialed.
     */
    val callee: DirectCallUser?

    /**
     * The local user of the call, the caller or the callee.
     */
    val localUser: DirectCallUser?

    /**
     * The other user of the call.
     */
    val remoteUser: DirectCallUser?

    /**
     * The user who ended the call.
     */
    val endedBy: DirectCallUser?

    /**
     * Why the call ended; NONE while it is ongoing.
     */
    val endResult: DirectCallEndResult

    /**
     * Whether the call has ended.
     */
    val isEnded: Boolean

    /**
     * Whether the call has not ended yet.
     */
    val isOngoing: Boolean

    /**
     * The duration of the call in milliseconds; an estimate while the call is ongoing.
     */
    val duration: Long

    /**
     * When the call started, in milliseconds; 0 until it starts.
     */
    val startedAt: Long

    /**
     * The log of the call, available once it has ended.
     */
    val callLog: DirectCallLog?

    val isLocalVideoEnabled: Boolean
    val isRemoteVideoEnabled: Boolean
    val isLocalAudioEnabled: Boolean
    val isRemoteAudioEnabled: Boolean

    /**
     * The audio device in use, and the ones that can be selected.
     */
    val currentAudioDevice: AudioDevice?
    val availableAudioDevices: Set<AudioDevice>

    /**
     * The camera in use, and the ones that can be selected.
     */
    val currentVideoDevice: VideoDevice?
    val availableVideoDevices: List<VideoDevice>

    /**
     * A copy of the custom items of the call.
     */
    val customItems: Map<String, String>

    /**
     * Whether the local or the remote user is recording the call.
     */
    val localRecordingStatus: RecordingStatus
    val remoteRecordingStatus: RecordingStatus

    /**
     * Whether the local screen is being shared.
     */
    val isLocalScreenShareEnabled: Boolean

    fun setListener(listener: DirectCallListener?)

    fun setConnectionQualityListener(mode: ConnectionQualityMonitoringMode, listener: ConnectionQualityListener)

    fun removeConnectionQualityListener()

    /**
     * Accepts an incoming call; null params use the defaults.
     */
    fun accept(params: AcceptParams?)

    /**
     * Ends the call, whatever its state.
     */
    fun end()

    fun stopVideo()

    fun startVideo()

    fun resumeVideoCapturer()

    /**
     * @return Whether the microphone was muted.
     */
    fun muteMicrophone(): Boolean

    /**
     * @return Whether the microphone was unmuted.
     */
    fun unmuteMicrophone(): Boolean

    fun selectAudioDevice(audioDevice: AudioDevice, handler: CompletionHandler?)

    fun fetchBluetoothDevices()

    fun selectVideoDevice(videoDevice: VideoDevice, handler: CompletionHandler?)

    fun switchCamera(handler: CompletionHandler?)

    fun startScreenShare(mediaProjectionPermissionResultData: Intent, handler: CompletionHandler?)

    fun stopScreenShare(handler: CompletionHandler?)

    /**
     * The handler gets the recording id that stopRecording takes.
     */
    fun startRecording(options: RecordingOptions, handler: RecordingStartedHandler?)

    /**
     * @return false when no recording was in progress.
     */
    fun stopRecording(recordingId: String): Boolean

    fun setLocalVideoView(videoView: SendBirdVideoView?)

    fun setRemoteVideoView(videoView: SendBirdVideoView?)

    fun updateCustomItems(customItems: Map<String, String>, handler: CustomItemsHandler?)

    /**
     * Null keys delete every custom item.
     */
    fun deleteCustomItems(customItemKeys: Set<String>?, handler: CustomItemsHandler?)

    fun deleteAllCustomItems(handler: CustomItemsHandler?)

    fun captureLocalVideoView(handler: CaptureVideoViewHandler?)

    fun captureRemoteVideoView(handler: CaptureVideoViewHandler?)

    /**
     * Puts the call on hold.
     */
    fun hold(handler: CompletionHandler?)

    /**
     * Releases a hold of the local user. While other calls are active it fails unless force is
     * true, which ends the other calls first.
     */
    fun unhold(force: Boolean, handler: CompletionHandler?)
}
