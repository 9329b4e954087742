/*
 * Models one side of a one-to-one call and connects three parts: a CommandSender for signaling
 * requests, a DirectCallStateManager that decides state transitions, and a PeerConnectionClient
 * that handles media. The constructor starts a manager in the none state, and dial, onDialReceived
 * or onCancelReceivedWithoutCall each replace it with a new manager in the right starting state.
 * Responses and push commands come back through onEvent and the send callbacks and go into the
 * state manager. Peer-connection callbacks in mPeerConnectionEvents turn local SDP and ICE
 * candidates into offer, answer and candidate requests, and report ICE state to the manager.
 * Public listener callbacks are posted through runOnThreadOption, and most peer-client work runs
 * through runOnUIThread.
 */
package com.sendbird.calls;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.sendbird.calls.handler.CompletionHandler;
import com.sendbird.calls.handler.CustomItemsHandler;
import com.sendbird.calls.handler.DialHandler;
import com.sendbird.calls.handler.DirectCallListener;
import com.sendbird.calls.shadow.com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

/**
 * A class that represents a 1:1 call. An instance of this class is passed as a parameter to various methods or event callbacks in {@link DirectCallListener}.
 */
public class DirectCall extends BaseCall {
    /**
     * Event kinds handled by dispatchEvent. RINGING goes only to the ringing listener. All other
     * kinds go to the public DirectCallListener on the callback thread.
     */
    enum DirectCallEventType {
        ESTABLISHED,
        CONNECTED,
        RECONNECTING,
        RECONNECTED,
        ENDED,
        RINGING,
        UPDATE_CUSTOM_ITEMS,
        DELETE_CUSTOM_ITEMS,
        REMOTE_VIDEO_SETTINGS_CHANGED,
        LOCAL_VIDEO_SETTINGS_CHANGED,
        REMOTE_AUDIO_SETTINGS_CHANGED,
    }

    /**
     * Period of the stats timer, 3000 ms. The first tick runs immediately and each tick sends one
     * StatsLogRequest.
     */
    private static final int STAT_CALLBACK_PERIOD_MS = 3 * 1000;
    /**
     * Period of the alive timer, 10000 ms. The first AliveRequest is sent with no delay, then one
     * every ten seconds.
     */
    private static final long ALIVE_INTERVAL = 10 * 1000;

    /**
     * Static, so it affects every call in the process. When true,
     * setPeerConnectionClientConfiguration forces RELAY transport whatever the credential says.
     */
    static boolean TURN_ONLY_MODE_FOR_TEST = false;

    private Context mContext;
    private CommandSender mCommandSender;
    /**
     * Receives only the RINGING event, synchronously, in place of the public listener.
     */
    private RingingListener mRingingListener;
    /**
     * Receives audio device changes from the audio manager started in startAudioManager.
     */
    private BroadcastListener mBroadcastListener;
    /**
     * Called synchronously on the dispatching thread when ENDED is dispatched, before the public
     * listener's onEnded is posted.
     */
    private DirectCallEndListener mEndListener;

    private boolean mIsVideoCall;
    /**
     * Decides which user is local or remote, whether createOffer or createAnswer takes effect, and
     * the log tag.
     */
    private boolean mAmICallee;
    private DirectCallUser mCaller;
    private DirectCallUser mCallee;
    private DirectCallUserRole mMyRole;
    /**
     * Set to the local user by setLocalEndedCall, or taken from the server log by setEndedCall.
     */
    private DirectCallUser mEndedBy;
    /**
     * NONE means the call is ongoing. isEnded and isOngoing are derived only from this field.
     */
    private DirectCallEndResult mEndResult = DirectCallEndResult.NONE;

    /**
     * May stay null for a while. While it is null, mute and video status changes are queued in
     * mPendingStatusRequests instead of being sent.
     */
    private String mCallId;
    /**
     * Stays 0 until updateEndedAt, setLocalEndedCall or setEndedCall stores a final value. Before
     * then, getDuration computes a live value.
     */
    private long mDuration; // ms
    /**
     * 0 means the call has not started. updateStartedAt and setLocalEndedCall fill it in.
     */
    private long mStartedAt = 0;
    private long mEndedAt = 0;

    private CallOptions mCallOptions;
    private Map<String, String> mCustomItems;
    /**
     * Timestamp of the last applied custom items. setCustomItems and applyCustomItemSnapshot use
     * it to drop data that is older.
     */
    private long mCustomItemsLastAffectedAt = 0;
    private PeerConnectionClient mPeerConnectionClient;
    /**
     * Copy of the URLs from the last TURN credential that had all its parts. It is replaced only
     * when such a credential arrives.
     */
    private List<String> mTurnUrls = new ArrayList<>();
    /**
     * Built at most once by setLocalEndedCall, but setEndedCall always overwrites it with the
     * server's log.
     */
    private DirectCallLog mEndedCallLog;

    /**
     * Replaced by each entry point. Every creation is followed at once by onCreate.
     */
    private DirectCallStateManager mStateManager;

    /**
     * A cancelled Timer cannot take new tasks, so startAliveTimer replaces this instance rather
     * than reusing it.
     */
    private Timer mAliveTimer = new Timer();

    private DirectCallListener mListener;

    /**
     * Media flags start true. setLocalVideoEnabled forces the local video flag to false for
     * audio-only calls.
     */
    private boolean mIsLocalVideoEnabled = true;
    /**
     * The remote flags start true, so the first false value from constraints, a snapshot or a push
     * counts as a change and dispatches an event.
     */
    private boolean mIsRemoteVideoEnabled = true;
    private boolean mIsLocalAudioEnabled = true;
    private boolean mIsRemoteAudioEnabled = true;

    /**
     * Holds the audio and video status set while mCallId is null. sendPendingStatusRequests sends
     * them later.
     */
    private PendingStatusRequests mPendingStatusRequests = new PendingStatusRequests();

    /**
     * Null whenever no stats timer is running. stopStatsTimer resets it to null.
     */
    private Timer mStatsTimer;

    DirectCall(
            Context context,
            CommandSender commandSender,
            RingingListener ringingListener,
            BroadcastListener broadcastListener,
            String callId) {
        Logger.d("[DirectCall] DirectCall(callId: " + callId + ")");

        mContext = context;
        mCommandSender = commandSender;
        mRingingListener = ringingListener;
        mBroadcastListener = broadcastListener;
        mCallId = callId;
        // Placeholder manager in the none state. The dial, onDialReceived or
        // onCancelReceivedWithoutCall entry points replace it.
        mStateManager = new DirectCallStateManager(this, new DirectCallNoneState());
        mStateManager.onCreate();
    }

    /**
     * For Caller
     */
    void dial(@NonNull User caller, @NonNull DialParams dialParams, DialHandler handler) {
        Logger.d("[DirectCall] dial()");

        // mIsVideoCall must be set before setLocalVideoEnabled runs below, because that method
        // forces local video off for non-video calls.
        mIsVideoCall = dialParams.mIsVideoCall;
        mAmICallee = false;
        mMyRole = DirectCallUserRole.CALLER;

        mCallOptions = dialParams.mCallOptions;
        mCustomItems = dialParams.mCustomItems;
        mCaller = new DirectCallUser(caller, DirectCallUserRole.CALLER);
        // At this point the callee is known only by id. The other User fields stay null or false.
        mCallee = new DirectCallUser(
                new User(dialParams.mCalleeId, null, null, null, false),
                DirectCallUserRole.CALLEE);

        // The local flags follow the dial options. For example, a video call dialed with video
        // disabled starts with mIsLocalVideoEnabled false.
        setLocalVideoEnabled(dialParams.mCallOptions.mVideoEnabled);
        setLocalAudioEnabled(dialParams.mCallOptions.mAudioEnabled);

        // The dial handler and callee id go to the idle state, not to this object.
        mStateManager = new DirectCallStateManager(this, new DirectCallIdleState(dialParams.mCalleeId, handler));
        mStateManager.onCreate();
    }

    /**
     * For Received Dial command
     * @param command DialPushCommand
     */
    void onDialReceived(DialPushCommand command) {
        Logger.d("[DirectCall] onDialReceived()");

        // Every call field is taken from the push before the constraints are applied.
        mIsVideoCall = command.isVideoCall();
        mAmICallee = true;
        mMyRole = DirectCallUserRole.CALLEE;
        mCaller = command.getCaller();
        mCallee = command.getCallee();
        mCustomItems = command.getCustomItems();

        // Since both remote flags start true, a false constraint toggles the flag and calls
        // dispatchEvent. The placeholder manager is still in place at this point.
        setRemoteConstraints(command.getConstraints()); // Sets isRemoteVideoEnabled, isRemoteAudioEnabled values from Constraints data.

        // The ringing state keeps the TURN credential from the push for the later peer-connection
        // setup.
        mStateManager = new DirectCallStateManager(this, new DirectCallRingingState(command.getTurnCredential()));
        mStateManager.onCreate();
    }

    /**
     * For Received Cancel command while callee doesn't have a call object
     * @param command CancelPushCommand
     */
    void onCancelReceivedWithoutCall(CancelPushCommand command) {
        Logger.d("[DirectCall] onCancelReceivedWithoutCall()");

        // Every call field is rebuilt from the server's ended-call log, because no call object
        // existed when the cancel arrived.
        mIsVideoCall = command.getEndedCallLog().isVideoCall();
        mAmICallee = true;
        mMyRole = DirectCallUserRole.CALLEE;
        mCaller = command.getEndedCallLog().getCaller();
        mCallee = command.getEndedCallLog().getCallee();

        // The end result is set to CANCELED before the canceled state's onCreate runs, so isEnded
        // is already true by then.
        setEndedCall(DirectCallEndResult.CANCELED, command.getEndedCallLog());
        mStateManager = new DirectCallStateManager(this, new DirectCallCanceledState());
        mStateManager.onCreate();
    }

    /**
     * Gets the unique string id of this call.
     * @return The unique string id of this call.
     */
    public String getCallId() {
        return mCallId;
    }

    /**
     * Gets information about whether this call is a video call.
     * @return Returns <code>true</code> if this call is a video call, otherwise returns <code>false</code>.
     */
    public boolean isVideoCall() {
        return mIsVideoCall;
    }

    /**
     * Gets the user who first made the call.
     * @return The user who first made the call.
     */
    public DirectCallUser getCaller() {
        return mCaller;
    }

    /**
     * Gets the user who receives the call.
     * @return The user who receives the call.
     */
    public DirectCallUser getCallee() {
        return mCallee;
    }

    /**
     * Gets the current user.
     * @return The current user.
     */
    public DirectCallUser getLocalUser() {
        // The role fixed at dial or at receipt decides which user is local. The caller is local
        // unless this device is the callee.
        if (mAmICallee) {
            return mCallee;
        } else {
            return mCaller;
        }
    }

    /**
     * Get the remote user.
     * @return The remote user.
     */
    public DirectCallUser getRemoteUser() {
        // Mirror of getLocalUser: the remote user is the caller on the callee's device, and the
        // callee otherwise.
        if (mAmICallee) {
            return mCaller;
        } else {
            return mCallee;
        }
    }

    /**
     * Gets the role of the current user in the call.
     * @return The role of the current user in the call.
     */
    public DirectCallUserRole getMyRole() {
        return mMyRole;
    }

    /**
     * Gets the user who ended the call.
     * @return The user who ended the call.
     */
    public DirectCallUser getEndedBy() {
        return mEndedBy;
    }

    /**
     * Gets the reason why the call ended.
     * @return The reason why the call ended.
     */
    public DirectCallEndResult getEndResult() {
        return mEndResult;
    }

    /**
     * Gets the duration of the call. (unit: ms)
     * The duration refers to the time between establishing and ending the call.
     * @return Returns the duration of the call, in milliseconds.
     */
    public long getDuration() {
        // After the end, the stored duration is returned. While the call is running, the value is
        // computed live.
        long duration = mDuration;
        // Example: started at 1000 and not ended, with the clock at 4500, gives 3500. Math.max
        // clamps to 0 if the clock has moved backwards.
        if (duration == 0 && mStartedAt > 0 && mEndedAt == 0) {
            duration = Math.max(System.currentTimeMillis() - mStartedAt, 0);
        }
        return duration;
    }

    /**
     * Sets the listeners for various event callbacks that occur during calls.
     * @param listener The listeners for various event callbacks that occur during calls.
     */
    public void setListener(DirectCallListener listener) {
        Logger.d(tag() + "setListener()");
        mListener = listener;
    }

    /**
     * Accepts the call. If <code>null</code> is passed for the <code>params</code> parameter, the call is accepted as the default option process.
     * @param params A parameter required to accept a call.
     */
    public void accept(AcceptParams params) {
        Logger.i(tag() + "accept()");

        // A null params object is replaced with defaults, and so is null options inside it. Either
        // way, accept always has options to use.
        if (params == null) {
            params = new AcceptParams();
        }

        if (params.mCallOptions == null) {
            params.mCallOptions = new CallOptions();
        }

        // The accept options replace mCallOptions. sendAcceptRequest and sendPendingStatusRequests
        // later read their audio and video flags.
        mCallOptions = params.mCallOptions;

        setLocalVideoEnabled(params.mCallOptions.mVideoEnabled);
        setLocalAudioEnabled(params.mCallOptions.mAudioEnabled);

        // The state manager decides whether accept has any effect in the current state.
        mStateManager.accept();
    }

    /**
     * Ends the call. If there is an ongoing call, the call will be disconnected and terminated.
     */
    public void end() {
        Logger.i(tag() + "end()");
        // What end does (cancel, decline, end and so on) is decided by the current state.
        mStateManager.end();
    }

    /**
     * Gets information about whether the call has been terminated.
     * @return Returns <code>true</code> if the call has been terminated, otherwise returns <code>false</code>.
     */
    public boolean isEnded() {
        // Only setLocalEndedCall or setEndedCall change mEndResult away from NONE.
        return mEndResult != DirectCallEndResult.NONE;
    }

    /**
     * Gets information about whether an ongoing call is in place.
     * @return Returns <code>true</code> if an ongoing call exists, otherwise returns <code>false</code>.
     */
    public boolean isOngoing() {
        return !isEnded();
    }

    /**
     * Gets the local video stream enabled status.
     * @return Returns <code>true</code> if the local video stream status is enabled, otherwise returns <code>false</code>.
     */
    public boolean isLocalVideoEnabled() {
        return mIsLocalVideoEnabled;
    }

    /**
     * Gets the remote video stream enabled status.
     * @return Returns <code>true</code> if the remote video stream status is enabled, otherwise returns <code>false</code>.
     */
    public boolean isRemoteVideoEnabled() {
        return mIsRemoteVideoEnabled;
    }

    /**
     * Gets the local audio stream enabled status.
     * @return <code>true</code> if local audio stream status is enabled, otherwise returns <code>false</code>
     */
    public boolean isLocalAudioEnabled() {
        return mIsLocalAudioEnabled;
    }

    /**
     * Gets the remote audio stream enabled status.
     * @return Returns <code>true</code> if the remote audio stream status is enabled, otherwise returns <code>false</code>.
     */
    public boolean isRemoteAudioEnabled() {
        return mIsRemoteAudioEnabled;
    }

    void sendPendingStatusRequests() {
        // Sends the queued status using the flags in mCallOptions. dial or accept must have set
        // mCallOptions before this is called.
        mPendingStatusRequests.send(mCommandSender, mCallId,
                mCallOptions.mVideoEnabled, mCallOptions.mAudioEnabled);
    }

    /**
     * Stops the device video stream and notifies the remote user that your device has transferred its video stream.
     */
    public void stopVideo() {
        Logger.i(tag() + "stopVideo()");

        // Does nothing for audio-only calls or before the peer client exists. No status request is
        // sent here. The onLocalVideoSettingsChanged peer-connection event sends it.
        if (mPeerConnectionClient != null && mIsVideoCall) {
            mPeerConnectionClient.setVideoEnabled(false, false);
        }
    }

    /**
     * Starts the device video stream and notifies the remote user that your device has started its video stream.
     */
    public void startVideo() {
        Logger.i(tag() + "startVideo()");

        if (mPeerConnectionClient != null && mIsVideoCall) {
            mPeerConnectionClient.setVideoEnabled(true, false);
        }
    }

    /**
     * Mutes the microphone of the current device and notifies the remote user of the mute status.
     * @return <code>true</code> if the microphones were muted, otherwise <code>false</code>.
     */
    public boolean muteMicrophone() {
        Logger.i(tag() + "muteMicrophone()");

        if (mPeerConnectionClient != null) {
            // The local flag and the remote notification change only when the peer client reports
            // that the change was applied.
            boolean isApplied = mPeerConnectionClient.setAudioEnabled(false);

            if (isApplied) {
                setLocalAudioEnabled(false);

                // With a call id, the status is sent at once. Without one, it is queued in
                // mPendingStatusRequests for sendPendingStatusRequests.
                if (mCallId != null) {
                    mCommandSender.send(new AudioStatusRequest(mCallId, false), null);
                } else {
                    mPendingStatusRequests.setLocalAudioEnabled(false);
                }
            }

            return isApplied;
        }
        // Returns false when no peer client exists yet, and nothing is recorded.
        return false;
    }

    /**
     * Unmutes the microphone of the current device and notifies the remote user of the unmuted status.
     * @return <code>true</code> if the microphones were unmuted, otherwise <code>false</code>.
     */
    public boolean unmuteMicrophone() {
        Logger.i(tag() + "unmuteMicrophone()");

        if (mPeerConnectionClient != null) {
            // Same path as muteMicrophone, with the value true: applied first, then the flag is
            // set and the status is sent or queued.
            boolean isApplied = mPeerConnectionClient.setAudioEnabled(true);

            if (isApplied) {
                setLocalAudioEnabled(true);

                if (mCallId != null) {
                    mCommandSender.send(new AudioStatusRequest(mCallId, true), null);
                } else {
                    mPendingStatusRequests.setLocalAudioEnabled(true);
                }
            }

            return isApplied;
        }
        return false;
    }

    /**
     * Uses to get the current audio device being used.
     * @return Current audio device
     */
    public AudioDevice getCurrentAudioDevice() {
        // Returns null until a peer client has been created.
        AudioDevice audioDevice = null;

        if (mPeerConnectionClient != null) {
            audioDevice = mPeerConnectionClient.getCurrentAudioDevice();
        }

        Logger.d(tag() + "getCurrentAudioDevice() => " + audioDevice);
        return audioDevice;
    }

    /**
     * Uses to get a set of available audio devices on the device.
     * @return Available audio devices
     */
    public Set<AudioDevice> getAvailableAudioDevices() {
        // Returns an empty set when there is no peer client, so callers never get null from this
        // branch.
        Set<AudioDevice> audioDevices = new HashSet<>();

        if (mPeerConnectionClient != null) {
            audioDevices = mPeerConnectionClient.getAvailableAudioDevices();
        }

        Logger.d(tag() + "getAvailableAudioDevices() => " + audioDevices);
        return audioDevices;
    }

    /**
     * Selects the audio device to use.
     * @param audioDevice-  Device to select
     * @param handler-      Block that receives a SendBirdException if an error occurs
     */
    public void selectAudioDevice(AudioDevice audioDevice, CompletionHandler handler) {
        // The device switch runs on the UI thread. The result then goes to the handler through
        // runOnThreadOption.
        SendBirdCall.runOnUIThread(() -> {
            boolean result = false;

            if (mPeerConnectionClient != null) {
                result = mPeerConnectionClient.selectAudioDevice(audioDevice);
            }

            // A false result, including the case with no peer client, becomes an exception built
            // from a fixed error code. Success passes null.
            SendBirdException e = result ? null : SendBirdException.getSendBirdException(1800402);
            SendBirdCall.runOnThreadOption(() -> {
                if (handler != null) {
                    handler.onResult(e);
                }
            });
        });
    }

    /**
     * Gets the video device currently used by this call.
     * @return Returns the currently used VideoDevice object, or null if none is specified.
     */
    public VideoDevice getCurrentVideoDevice() {
        VideoDevice videoDevice = null;

        if (mPeerConnectionClient != null) {
            videoDevice = mPeerConnectionClient.getCurrentVideoDevice();
        }

        Logger.d(tag() + "getCurrentVideoDevice() => " + videoDevice);
        return videoDevice;
    }

    /**
     * Gets a list of available video devices.
     * @return Returns a list of available VideoDevice objects.
     */
    public List<VideoDevice> getAvailableVideoDevices() {
        List<VideoDevice> videoDevices = new ArrayList<>();

        if (mPeerConnectionClient != null) {
            videoDevices = mPeerConnectionClient.getAvailableVideoDevices();
        }

        Logger.d(tag() + "getAvailableVideoDevices() => " + videoDevices);
        return videoDevices;
    }

    /**
     * Selects the video device to be used in this call. You can get the available video devices through {@link #getAvailableVideoDevices()}.
     * @param videoDevice The VideoDevice object to select.
     * @param handler The callback to be called when the operation is done.
     */
    public void selectVideoDevice(VideoDevice videoDevice, CompletionHandler handler) {
        if (mPeerConnectionClient != null) {
            // The peer client reports the switch result, and that result is posted to the handler
            // unchanged.
            mPeerConnectionClient.switchCamera(videoDevice, e -> {
                SendBirdCall.runOnThreadOption(() -> {
                    if (handler != null) {
                        handler.onResult(e);
                    }
                });
            });
        } else {
            // Without a peer client, the handler gets an error from a fixed code instead.
            SendBirdCall.runOnThreadOption(() -> {
                if (handler != null) {
                    handler.onResult(SendBirdException.getSendBirdException(1800401));
                }
            });
        }
    }

    /**
     * Changes the camera that the user is using to capture video.
     * @param handler Handler to receive {@link SendBirdException} if an error occurs.
     */
    public void switchCamera(CompletionHandler handler) {
        Logger.d(tag() + "switchCamera()");

        if (mPeerConnectionClient != null) {
            // Same handling as selectVideoDevice, but the peer client chooses the next camera
            // itself.
            mPeerConnectionClient.switchCamera(e -> SendBirdCall.runOnThreadOption(() -> {
                if (handler != null) {
                    handler.onResult(e);
                }
            }));
        } else {
            SendBirdCall.runOnThreadOption(() -> {
                if (handler != null) {
                    handler.onResult(SendBirdException.getSendBirdException(1800401));
                }
            });
        }
    }

    /**
     * Sets the view where you can view the capture of your device's camera as a video.
     * @param videoView The view to display the video.
     */
    public void setLocalVideoView(SendBirdVideoView videoView) {
        Logger.d(tag() + "setLocalVideoView()");

        // The view is applied on the UI thread. If no peer client exists when the task runs, the
        // view is not kept.
        SendBirdCall.runOnUIThread(() -> {
            if (mPeerConnectionClient != null) {
                mPeerConnectionClient.setLocalVideoView(videoView);
            }
        });
    }

    /**
     * Sets the view where you can view the video stream transmitted by the remote device.
     * @param videoView The view to display the video.
     */
    public void setRemoteVideoView(SendBirdVideoView videoView) {
        Logger.d(tag() + "setRemoteVideoView()");

        // Same as setLocalVideoView: if the peer client does not yet exist, the remote view is not
        // kept.
        SendBirdCall.runOnUIThread(() -> {
            if (mPeerConnectionClient != null) {
                mPeerConnectionClient.setRemoteVideoView(videoView);
            }
        });
    }

    /**
     * Gets the custom item stored in the call object.
     * @return Custom item set in the call object
     */
    public Map<String, String> getCustomItems() {
        // Returns a new map every time, so callers cannot change mCustomItems. The map is empty
        // when none are set.
        if (mCustomItems == null) {
            return new HashMap<>();
        }
        return new HashMap<>(mCustomItems);
    }

    /**
     * Updates the custom items.
     * @param customItems The custom items to be updated.
     * @param handler The callback to be invoked after the operation is done.
     */
    public void updateCustomItems(Map<String, String> customItems, CustomItemsHandler handler) {
        // A null map is rejected at once with an error about the customItems argument, and no
        // request is sent.
        if (customItems == null) {
            SendBirdCall.runOnThreadOption(() -> {
                if (handler != null) {
                    handler.onResult(null, null, SendBirdException.getSendBirdException("customItems"));
                }
            });
            return;
        }

        UpdateCustomItemsRequest request = new UpdateCustomItemsRequest(mCallId, customItems);

        // Any response that is not an UpdateCustomItemsResponse, including a missing one, gets a
        // generic error from a fixed code. In that case the received exception is not passed on.
        mCommandSender.send(request, (response, e) -> {
            if (response instanceof UpdateCustomItemsResponse) {
                Map<String, String> result = ((UpdateCustomItemsResponse)response).getCustomItems();

                List<String> affectedKeys = ((UpdateCustomItemsResponse)response).getUpdatedKeys();
                long affectedAt = ((UpdateCustomItemsResponse)response).getAffectedAt();

                // The local copy changes only on success with a map. setCustomItems also ignores
                // it if it is older than the last applied data.
                if (e == null && result != null) {
                    setCustomItems(result, affectedAt);
                }

                SendBirdCall.runOnThreadOption(() -> {
                    if (handler != null) {
                        // The handler gets the result and the keys even when e is non-null.
                        handler.onResult(result, affectedKeys, e);
                    }
                });
            } else {
                SendBirdCall.runOnThreadOption(() -> {
                    if (handler != null) {
                        handler.onResult(null, null, SendBirdException.getSendBirdException(1800208));
                    }
                });
            }
        });
    }

    /**
     * Deletes the custom items.
     * @param customItemKeys The keys of the custom items to delete.
     * @param handler The handler that handles the received data.
     */
    public void deleteCustomItems(Set<String> customItemKeys, CustomItemsHandler handler) {
        // A null key set is how deleteAllCustomItems asks for every key. It is passed into the
        // request unchanged.
        DeleteCustomItemsRequest request = new DeleteCustomItemsRequest(mCallId, customItemKeys);

        mCommandSender.send(request, (response, e) -> {
            // Same handling as updateCustomItems, with the deleted keys reported as the affected
            // keys.
            if (response instanceof DeleteCustomItemsResponse) {
                Map<String, String> result = ((DeleteCustomItemsResponse)response).getCustomItems();

                List<String> affectedKeys = ((DeleteCustomItemsResponse)response).getDeletedKeys();
                long affectedAt = ((DeleteCustomItemsResponse)response).getAffectedAt();

                if (e == null && result != null) {
                    setCustomItems(result, affectedAt);
                }

                SendBirdCall.runOnThreadOption(() -> {
                    if (handler != null) {
                        handler.onResult(result, affectedKeys, e);
                    }
                });
            } else {
                SendBirdCall.runOnThreadOption(() -> {
                    if (handler != null) {
                        handler.onResult(null, null, SendBirdException.getSendBirdException(1800208));
                    }
                });
            }
        });

    }

    /**
     * Deletes all the custom items.
     * @param handler The handler that handles the received data.
     */
    public void deleteAllCustomItems(CustomItemsHandler handler) {
        // Passing null keys to deleteCustomItems means every item is deleted.
        deleteCustomItems(null, handler);
    }

    void updateStartedAt() {
        Logger.d(tag() + "updateStartedAt()");
        // Wall-clock start used by getDuration and updateEndedAt. A value of 0 would mean not
        // started.
        mStartedAt = System.currentTimeMillis();
    }

    void updateEndedAt() {
        mEndedAt = System.currentTimeMillis();
        // Example: started at 1000 and ended at 61000 gives 60000 ms. If the call never started,
        // mDuration keeps its value.
        if (mStartedAt > 0) {
            mDuration = Math.max(mEndedAt - mStartedAt, 0);
        }
        Logger.d(tag() + "updateEndedAt() => mDuration: " + mDuration);
    }


    void startAliveTimer() {
        Logger.d(tag() + "startAliveTimer(" + ALIVE_INTERVAL + ")");

        // Cancelling first keeps only one alive task running. A new Timer is needed because a
        // cancelled one rejects schedule.
        mAliveTimer.cancel();
        mAliveTimer = new Timer();
        mAliveTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        // The task skips sending while there is no call id, but the timer keeps
                        // running, so pings start once the id arrives.
                        if (TextUtils.isEmpty(mCallId)) {
                            return;
                        }
                        AliveRequest aliveRequest = new AliveRequest(mCallId);
                        // Fire-and-forget, with no response handler.
                        mCommandSender.send(aliveRequest, null);
                    }
                },
                0,
                ALIVE_INTERVAL);
    }

    void stopAliveTimer() {
        Logger.d(tag() + "stopAliveTimer()");
        // The timer stays cancelled until startAliveTimer builds a new one.
        mAliveTimer.cancel();
    }

    void sendDialRequest(String calleeId) {
        Logger.d(tag() + "sendDialRequest(calleeId: " + calleeId + ")");

        // Reads mCallOptions, so dial must have set the options first.
        DialRequest request = new DialRequest(
                calleeId,
                mIsVideoCall,
                mCallOptions.mAudioEnabled,
                mCallOptions.mVideoEnabled,
                mCustomItems
        );

        mCommandSender.send(request, (response, e) -> {
            // On error, an empty DialResponse is paired with the exception, so the state manager
            // handles failure through the same response type as success.
            if (e != null) {
                mStateManager.handleReceivedCommand(new DialResponse(), e);
            } else {
                mStateManager.handleReceivedCommand(response);
            }
        });
    }

    void sendAcceptRequest() {
        Logger.d(tag() + "sendAcceptRequest()");

        // Reads mCallOptions, which accept fills in with defaults when none are given.
        AcceptRequest request = new AcceptRequest(
                mCallId,
                mCallOptions.mAudioEnabled,
                mCallOptions.mVideoEnabled);

        mCommandSender.send(request, (response, e) -> {
            // Same error pairing as sendDialRequest, using an empty AcceptResponse.
            if (e != null) {
                mStateManager.handleReceivedCommand(new AcceptResponse(), e);
            } else {
                mStateManager.handleReceivedCommand(response);
            }
        });
    }


    void sendBaseEndRequest(BaseEndRequest request) {
        Logger.d(tag() + "sendBaseEndRequest() " + request.getClass().getSimpleName());
        // The end result is recorded locally before the request goes out, so isEnded is true at
        // once even if the server call later fails.
        setLocalEndedCall(request.getEndResult());

        mCommandSender.send(request, (response, e) -> {
            if (e != null) {
                // Each request type maps to an empty response of the matching type. A request
                // subclass not listed leaves errorResponse null, and null is passed with the
                // error.
                Command errorResponse = null;
                if (request instanceof CancelRequest) {
                    errorResponse = new CancelResponse();
                } else if (request instanceof DeclineRequest) {
                    errorResponse = new DeclineResponse();
                } else if (request instanceof NoAnswerRequest) {
                    errorResponse = new NoAnswerResponse();
                } else if (request instanceof EndRequest) {
                    errorResponse = new EndResponse();
                } else if (request instanceof UnknownEndRequest) {
                    errorResponse = new UnknownEndResponse();
                } else if (request instanceof TimeoutRequest) {
                    errorResponse = new TimeoutResponse();
                } else if (request instanceof ConnectionLostRequest) {
                    errorResponse = new ConnectionLostResponse();
                }

                mStateManager.handleReceivedCommand(errorResponse, e);
            } else {
                mStateManager.handleReceivedCommand(response);
            }
        });
    }

    void createOffer(boolean isIceRestart) {
        Logger.d(tag() + "createOffer(isIceRestart: " + isIceRestart + ")");
        // Only the caller creates offers. On the callee's device this call is ignored.
        if (!mAmICallee && mPeerConnectionClient != null) {
            mPeerConnectionClient.createOffer(isIceRestart);
        }
    }

    void createAnswer() {
        Logger.d(tag() + "createAnswer()");
        // Only the callee answers. On the caller's device this call is ignored.
        if (mAmICallee && mPeerConnectionClient != null) {
            mPeerConnectionClient.createAnswer();
        }
    }

    void setRemoteDescription(SessionDescription.Type type, String sdp) {
        Logger.d(tag() + "setRemoteDescription(type: " + type.canonicalForm() + ")");
        // A null or empty SDP is ignored, as is any call made before the peer client exists.
        if (sdp != null && sdp.length() > 0) {
            if (mPeerConnectionClient != null) {
                SessionDescription sessionDescription = new SessionDescription(type, sdp);
                mPeerConnectionClient.setRemoteDescription(sessionDescription);
            }
        }
    }

    void onDialFailed() {
        Logger.d(tag() + "onDialFailed()");
        // Marks the end as DIAL_FAILED, then closes. close leads to the state manager's onClosed.
        setLocalEndedCall(DirectCallEndResult.DIAL_FAILED);
        close();
    }

    void abort() {
        Logger.d(tag() + "abort()");
        // Same as onDialFailed, but the end result is recorded as CANCELED.
        setLocalEndedCall(DirectCallEndResult.CANCELED);
        close();
    }

    void close() {
        Logger.d(tag() + "close()");
        // With a peer client, onClosed is reached only through the onPeerConnectionClosed event
        // after the close. Without a client, it is called directly.
        closePeerConnectionClient();
    }

    void setVideoCall(boolean isVideoCall) {
        mIsVideoCall = isVideoCall;
    }

    void setCallId(String callId) {
        // Once set, mute and video status changes are sent directly instead of being queued.
        mCallId = callId;
    }

    void setCallUser(DirectCallUser caller, DirectCallUser callee) {
        mCaller = caller;
        mCallee = callee;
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

    void startStatsTimer(boolean isReconnected) {
        // Stops any running stats timer first, so at most one runs at a time.
        stopStatsTimer();

        mStatsTimer = new Timer();
        mStatsTimer.schedule(new TimerTask() {
            // Per-timer state that is reset on each start. This lets each start, whether connect
            // or reconnect, send its own ConnectedRequest once.
            private boolean mIsConnectionSent = false;

            // Running totals from the last tick. They are passed into the stat builders and then
            // replaced with the totals the builders report.
            private long mPrevTotalAudioPacketsReceived = 0;
            private int mPrevTotalAudioPacketsLost = 0;
            private long mPrevTotalVideoPacketsReceived = 0;
            private int mPrevTotalVideoPacketsLost = 0;

            @Override
            public void run() {
                getStats(rtcStatsReport -> {
                    // A null report arrives when no peer client exists, and that tick sends
                    // nothing.
                    if (rtcStatsReport == null) {
                        return;
                    }

                    Map<String, RTCStats> rtcStatsMap = rtcStatsReport.getStatsMap();
                    // Empty ids are sent when a participant is not known yet.
                    String callerId = mCaller != null ? mCaller.getUserId() : "";
                    String calleeId = mCallee != null ? mCallee.getUserId() : "";

                    JsonObject commonStat = RtcStatsUtils.getCommonStats(mContext,
                            rtcStatsMap,
                            SendBirdCall.getApplicationId(),
                            mCallId,
                            callerId,
                            calleeId,
                            mMyRole,
                            mIsVideoCall);
                    JsonObject audioStreamStat = RtcStatsUtils.getAudioStreamStats(rtcStatsMap,
                            mPrevTotalAudioPacketsReceived, mPrevTotalAudioPacketsLost);
                    JsonObject videoStreamStat = RtcStatsUtils.getVideoStreamProperties(rtcStatsMap,
                            mPrevTotalVideoPacketsReceived, mPrevTotalVideoPacketsLost);
                    // A total is updated only if its key is present. A missing key keeps the
                    // previous total for the next tick.
                    if (audioStreamStat.has("total_packets_lost")) {
                        mPrevTotalAudioPacketsLost = audioStreamStat.get("total_packets_lost").getAsInt();
                    }
                    if (audioStreamStat.has("total_packets_received")) {
                        mPrevTotalAudioPacketsReceived = audioStreamStat.get("total_packets_received").getAsLong();
                    }
                    if (videoStreamStat.has("total_packets_lost")) {
                        mPrevTotalVideoPacketsLost = videoStreamStat.get("total_packets_lost").getAsInt();
                    }
                    if (videoStreamStat.has("total_packets_received")) {
                        mPrevTotalVideoPacketsReceived = videoStreamStat.get("total_packets_received").getAsLong();
                    }

                    // Sent on every tick, with no response handler.
                    StatsLogRequest request = new StatsLogRequest(commonStat, audioStreamStat, videoStreamStat);
                    mCommandSender.send(request, null);

                    // If no IceConnection can be derived from this tick's stats, the check runs
                    // again on the next tick, three seconds later.
                    if (!mIsConnectionSent) {
                        IceConnection iceConnection = RtcStatsUtils.getIceConnection(commonStat);
                        if (iceConnection != null) {
                            // isReconnected comes from the caller of startStatsTimer and tells the
                            // server whether this connection is a reconnect.
                            ConnectedRequest connectedRequest = new ConnectedRequest(
                                    getCallId(), iceConnection, isReconnected);
                            mCommandSender.send(connectedRequest, null);

                            mIsConnectionSent = true;
                        }
                    }
                });
            }
        }, 0, STAT_CALLBACK_PERIOD_MS);
    }

    void stopStatsTimer() {
        // Safe to call when nothing is running. Afterwards, mStatsTimer is null until the next
        // start.
        if (mStatsTimer != null) {
            mStatsTimer.cancel();
            mStatsTimer = null;
        }
    }

    void dispatchEvent(DirectCallEventType type) {
        dispatchEvent(type, null);
    }

    private void dispatchEvent(DirectCallEventType type, List<String> keys) {
        Logger.d(tag() + "dispatchEvent(type: " + type + "), mListener = " + mListener);

        // RINGING goes only to the ringing listener and returns. Without that listener, the switch
        // has no RINGING case, so nothing happens.
        if (type == DirectCallEventType.RINGING && mRingingListener != null) {
            mRingingListener.onRinging(this);
            return;
        }

        // The end listener runs synchronously before the public onEnded is posted. Other event
        // types do not reach it.
        if (type == DirectCallEventType.ENDED && mEndListener != null) {
            mEndListener.onEnded(this);
        }

        switch (type) {
            case ESTABLISHED: {
                SendBirdCall.runOnThreadOption(() -> {
                    Logger.i(tag() + "onEstablished()");
                    if (mListener != null) {
                        mListener.onEstablished(this);
                    }
                });
                break;
            }
            case CONNECTED: {
                SendBirdCall.runOnThreadOption(() -> {
                    Logger.i(tag() + "onConnected()");
                    if (mListener != null) {
                        mListener.onConnected(this);
                    }
                });
                break;
            }
            case RECONNECTING: {
                SendBirdCall.runOnThreadOption(() -> {
                    Logger.i(tag() + "onReconnecting()");
                    if (mListener != null) {
                        mListener.onReconnecting(this);
                    }
                });
                break;
            }
            case RECONNECTED: {
                SendBirdCall.runOnThreadOption(() -> {
                    Logger.i(tag() + "onReconnected()");
                    if (mListener != null) {
                        mListener.onReconnected(this);
                    }
                });
                break;
            }
            case ENDED: {
                SendBirdCall.runOnThreadOption(() -> {
                    // The log level depends on the end result: errors for lost, unknown and failed
                    // ends, a warning for a timeout, and info otherwise.
                    switch (mEndResult) {
                        case CONNECTION_LOST:
                        case UNKNOWN:
                        case DIAL_FAILED:
                        case ACCEPT_FAILED:
                            Logger.e(tag() + "onEnded() => " + mEndResult.toString().toUpperCase());
                            break;
                        case TIMED_OUT:
                            Logger.w(tag() + "onEnded() => " + mEndResult.toString().toUpperCase());
                            break;
                        default:
                            Logger.i(tag() + "onEnded() => " + mEndResult.toString().toUpperCase());
                            break;
                    }

                    if (mListener != null) {
                        mListener.onEnded(this);
                    }
                });
                break;
            }
            case UPDATE_CUSTOM_ITEMS: {
                SendBirdCall.runOnThreadOption(() -> {
                    Logger.i(tag() + "onCustomItemsUpdated()");
                    // Custom item and settings events are dropped once the call has ended. The
                    // check runs when the posted task runs, not when it is dispatched.
                    if (mListener != null && isOngoing()) {
                        mListener.onCustomItemsUpdated(this, keys);
                    }
                });
                break;
            }
            case DELETE_CUSTOM_ITEMS: {
                SendBirdCall.runOnThreadOption(() -> {
                    Logger.i(tag() + "onCustomItemsDeleted()");
                    if (mListener != null && isOngoing()) {
                        mListener.onCustomItemsDeleted(this, keys);
                    }
                });
                break;
            }
            case REMOTE_VIDEO_SETTINGS_CHANGED: {
                SendBirdCall.runOnThreadOption(() -> {
                    Logger.i(tag() + "onRemoteVideoSettingsChanged(isEnabled: " + mIsRemoteVideoEnabled + ")");
                    if (mListener != null && isOngoing()) {
                        mListener.onRemoteVideoSettingsChanged(this);
                    }
                });
                break;
            }
            case LOCAL_VIDEO_SETTINGS_CHANGED: {
                SendBirdCall.runOnThreadOption(() -> {
                    Logger.i(tag() + "onLocalVideoSettingsChanged(isEnabled: " + mIsLocalVideoEnabled + ")");
                    if (mListener != null && isOngoing()) {
                        mListener.onLocalVideoSettingsChanged(this);
                    }
                });
                break;
            }
            case REMOTE_AUDIO_SETTINGS_CHANGED: {
                SendBirdCall.runOnThreadOption(() -> {
                    Logger.i(tag() + "onRemoteAudioSettingsChanged(isEnabled: " + mIsRemoteAudioEnabled + ")");
                    if (mListener != null && isOngoing()) {
                        mListener.onRemoteAudioSettingsChanged(this);
                    }
                });
                break;
            }
        }
    }

    void setEndListener(DirectCallEndListener endListener) {
        mEndListener = endListener;
    }

    private void sendOfferRequest(@NonNull String sdp) {
        Logger.d(tag() + "sendOfferRequest()");
        // Fire-and-forget, using the compressed SDP built in onLocalDescription.
        OfferRequest request = new OfferRequest(mCallId, sdp);
        mCommandSender.send(request, null);
    }

    private void sendAnswerRequest(@NonNull String sdp) {
        Logger.d(tag() + "sendAnswerRequest()");
        AnswerRequest request = new AnswerRequest(mCallId, sdp);
        mCommandSender.send(request, null);
    }

    private void sendCandidateRequest(@NonNull IceCandidate candidate) {
        Logger.d(tag() + "sendCandidateRequest()");
        // The WebRTC candidate is copied into the signaling Candidate type, field by field.
        CandidateRequest request = new CandidateRequest(mCallId,
                new Candidate(candidate.sdp, candidate.sdpMLineIndex, candidate.sdpMid));
        mCommandSender.send(request, null);
    }

    private void sendRemoveCandidatesRequest(@NonNull IceCandidate[] candidates) {
        Logger.d(tag() + "sendRemoveCandidatesRequest()");
        List<Candidate> iceCandidatesToRemove = new ArrayList<>();
        // Converts each removed candidate in array order. An empty array sends a request with an
        // empty list.
        for (IceCandidate ele : candidates) {
            iceCandidatesToRemove.add(new Candidate(ele.sdp, ele.sdpMLineIndex, ele.sdpMid));
        }

        RemoveCandidatesRequest request = new RemoveCandidatesRequest(mCallId, iceCandidatesToRemove);
        mCommandSender.send(request, null);
    }

    void setRemoteConstraints(Constraints constraints) {
        // Audio is applied before video. Each one dispatches its own settings-changed event only
        // if its value changed.
        setRemoteAudioEnabled(constraints.getAudioConstraints());
        setRemoteVideoEnabled(constraints.getVideoConstraints());
    }

    void createPeerConnectionClient() {
        // The shared mPeerConnectionEvents receives every callback from the new client. The call
        // options are applied afterwards on the UI thread.
        mPeerConnectionClient = PeerConnectionClientFactory.create(mContext, mIsVideoCall, mPeerConnectionEvents);
        setCallOptions();
    }

    void setCallOptions() {
        SendBirdCall.runOnUIThread(() -> {
            // Skipped when mCallOptions is still null, for example on the callee's device before
            // accept.
            if (mPeerConnectionClient != null && mCallOptions != null) {
                mPeerConnectionClient.setCallOptions(mCallOptions);
            }
        });
    }

    private void getStats(RTCStatsCollectorCallback callback) {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.getStats(callback);
        } else {
            // Delivers null synchronously when there is no peer client. The stats tick checks for
            // that case.
            if (callback != null) {
                callback.onStatsDelivered(null);
            }
        }
    }

    void startAudioManager() {
        SendBirdCall.runOnUIThread(() -> {
            if (mPeerConnectionClient != null) {
                // Device changes go to the broadcast listener, not straight to the public
                // listener.
                mPeerConnectionClient.startAudioManager(mContext, mIsVideoCall,
                        (currentAudioDevice, availableAudioDevices) -> {
                            if (mBroadcastListener != null) {
                                mBroadcastListener.onAudioDeviceChanged(currentAudioDevice, availableAudioDevices);
                            }
                        });
            }
        });
    }

    private List<PeerConnection.IceServer> createIceServers(@Nullable TurnCredential turnCredential) {
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();

        // All four parts (user name, password and a non-empty URL list) must be present. Otherwise
        // the list stays empty.
        if (turnCredential != null) {
            String userName = turnCredential.getUserName();
            String password = turnCredential.getPassword();
            List<String> turnUrls = turnCredential.getTurnUrls();
            if (userName != null && password != null && turnUrls != null && turnUrls.size() > 0) {
                mTurnUrls = new ArrayList<>(turnUrls);

                // Builds one IceServer per URL, all sharing the same user name and password. For
                // example, two URLs give two servers.
                for (String turnUrl : turnUrls) {
                    PeerConnection.IceServer turnServer = PeerConnection.IceServer.builder(turnUrl)
                            .setUsername(userName)
                            .setPassword(password)
                            .createIceServer();
                    iceServers.add(turnServer);
                }
            }
        }

        return iceServers;
    }

    void setPeerConnectionClientConfiguration(@Nullable TurnCredential turnCredential) {
        // ALL is used when there is no credential. Otherwise the credential's policy applies,
        // unless the test flag overrides it.
        TransportPolicy transportPolicy = turnCredential != null ? turnCredential.getTransportPolicy() : TransportPolicy.ALL;
        if (TURN_ONLY_MODE_FOR_TEST) {
            transportPolicy = TransportPolicy.RELAY;
        }

        if (mPeerConnectionClient != null) {
            // Does nothing unless createPeerConnectionClient has already run.
            mPeerConnectionClient.setConfiguration(createIceServers(turnCredential), transportPolicy);
        }
    }

    void setLocalEndedCall(@NonNull DirectCallEndResult endResult) {
        Logger.d(tag() + "setLocalEndedCall(endResult: " + endResult + ")");

        mEndResult = endResult;
        // Ends recorded through this method are always attributed to the local user.
        mEndedBy = getLocalUser();
        // A call that ends before it ever started gets startedAt = endedAt = now and a duration of
        // 0. Because mEndedAt is then set, getDuration reports that 0.
        if (mStartedAt == 0) {
            updateStartedAt();
            mEndedAt = mStartedAt;
            mDuration = 0;
        }
        // The log is built only the first time. Later calls change mEndResult but not the log. For
        // a started call, the log takes whatever mEndedAt and mDuration hold at this moment.
        if (mEndedCallLog == null) {
            mEndedCallLog = new DirectCallLog(
                    mStartedAt,
                    mEndedAt,
                    mDuration,
                    mMyRole,
                    mEndedBy.getUserId(),
                    mCaller,
                    mCallee,
                    mEndResult,
                    mIsVideoCall,
                    mCustomItems
            );
        }
    }

    void setEndedCall(@NonNull DirectCallEndResult endResult, @NonNull DirectCallLog callLog) {
        Logger.d(tag() + "setEndedCall(endResult: " + endResult + ", duration: " + callLog.getDuration() + ")");

        // The server's log replaces local data, including the participants. mStartedAt and
        // mEndedAt are not changed.
        mEndedCallLog = callLog;
        mEndResult = endResult;
        mEndedBy = callLog.getEndedBy();
        mDuration = callLog.getDuration();
        mCaller = callLog.getCaller();
        mCallee = callLog.getCallee();
    }

    public DirectCallLog getCallLog() {
        // Returns null while the call is ongoing, even if a log object already exists.
        if (isEnded()) {
            return mEndedCallLog;
        } else {
            return null;
        }
    }

    private void closePeerConnectionClient() {
        if (mPeerConnectionClient != null) {
            Logger.d(tag() + "closePeerConnectionClient()");
            SendBirdCall.runOnUIThread(() -> mPeerConnectionClient.close());
        } else {
            mStateManager.onClosed();
        }
    }

    private void setLocalVideoEnabled(boolean isEnabled) {
        Logger.d(tag() + "setLocalVideoEnabled(isEnabled: " + isEnabled + ")");

        // An audio-only call always reports local video as disabled, whatever value is requested.
        if (mIsVideoCall) {
            mIsLocalVideoEnabled = isEnabled;
        } else {
            mIsLocalVideoEnabled = false;
        }
    }

    private void setLocalAudioEnabled(boolean isEnabled) {
        Logger.d(tag() + "setLocalAudioEnabled(isEnabled: " + isEnabled + ")");

        mIsLocalAudioEnabled = isEnabled;
    }

    private void setRemoteVideoEnabled(boolean isEnabled) {
        Logger.d(tag() + "setRemoteVideoEnabled(isEnabled: " + isEnabled + ")");

        // Events fire only on a real change. For example, true then false dispatches once, and
        // false then false dispatches nothing.
        boolean isToggled = mIsRemoteVideoEnabled != isEnabled;

        mIsRemoteVideoEnabled = isEnabled;

        if (isToggled) {
            dispatchEvent(DirectCallEventType.REMOTE_VIDEO_SETTINGS_CHANGED);
        }
    }

    private void setRemoteAudioEnabled(boolean isEnabled) {
        Logger.d(tag() + "setRemoteAudioEnabled(isEnabled: " + isEnabled + ")");

        // Same change check as setRemoteVideoEnabled, for the remote audio flag.
        boolean isToggled = mIsRemoteAudioEnabled != isEnabled;

        mIsRemoteAudioEnabled = isEnabled;

        if (isToggled) {
            dispatchEvent(DirectCallEventType.REMOTE_AUDIO_SETTINGS_CHANGED);
        }
    }

    private void applyCustomItemSnapshot(final DirectCallSnapshot.CustomItemSnapshot customItemSnapshot) {
        if (customItemSnapshot == null) {
            return;
        }

        Logger.d("[DirectCall] applyCustomItemSnapshot() current custom item: " + mCustomItems + ", snapshot: " + customItemSnapshot.getCustomItems());

        // Strict check: a snapshot with the same timestamp as the current data is ignored too.
        if (mCustomItemsLastAffectedAt >= customItemSnapshot.getAffectedAt()) {
            Logger.d("[DirectCall] applyCustomItemSnapshot() current custom item is up to date.");
            return;
        }

        Map<String, String> newCustomItems = customItemSnapshot.getCustomItems();
        // getCustomItems returns a copy, so removing keys from its key set below never touches
        // mCustomItems.
        Map<String, String> oldCustomItems = getCustomItems();
        List<String> updatedItems = new ArrayList<>();
        Set<String> oldKeys = oldCustomItems.keySet();
        // Example: old {a:1,b:2} and new {a:1,b:3,c:4} give updated [b,c] and deleted []. Old
        // {a,b} and new {a} give deleted [b].
        for (String key : newCustomItems.keySet()) {
            if (oldKeys.contains(key)) {
                String newValue = newCustomItems.get(key);
                String oldValue = oldCustomItems.get(key);
                if (!TextUtils.equals(newValue, oldValue)) {
                    updatedItems.add(key);
                }
                oldKeys.remove(key);
            } else {
                updatedItems.add(key);
            }
        }
        // Keys still left in oldKeys were not in the snapshot, so they count as deleted.
        List<String> deletedItems = new ArrayList<>(oldKeys);
        // Items are stored before dispatching, so listeners read the new values.
        setCustomItems(newCustomItems, customItemSnapshot.getAffectedAt());

        if (updatedItems.size() > 0) {
            dispatchEvent(DirectCallEventType.UPDATE_CUSTOM_ITEMS, updatedItems);
        }

        if (deletedItems.size() > 0) {
            dispatchEvent(DirectCallEventType.DELETE_CUSTOM_ITEMS, deletedItems);
        }
    }

    private void setCustomItems(Map<String, String> customItems, long updatedAt) {
        // A timestamp equal to the last one is accepted. Only strictly older data is dropped.
        if (mCustomItemsLastAffectedAt > updatedAt) {
            return;
        }

        // Stores a copy, so later changes to the caller's map do not affect this call.
        mCustomItems = new HashMap<>(customItems);
        mCustomItemsLastAffectedAt = updatedAt;
    }

    private String tag() {
        return mAmICallee ? "[DirectCall][Callee] " : "[DirectCall][Caller] ";
    }

    void onSnapshotReceived(DirectCallSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }

        // Fields missing from the snapshot come back as null and are skipped, which leaves the
        // current flags unchanged.
        if (snapshot.isAudioEnabled() != null) {
            setRemoteAudioEnabled(snapshot.isAudioEnabled()); // Sets isRemoteAudioEnabled value from DirectCallSnapshot.
        }

        if (snapshot.isVideoEnabled() != null) {
            setRemoteVideoEnabled(snapshot.isVideoEnabled()); // Sets isRemoteVideoEnabled value from DirectCallSnapshot.
        }

        applyCustomItemSnapshot(snapshot.getCustomItemSnapshot());
    }

    void onEvent(Command command) {
        Logger.d(tag() + "onEvent(command: " + command.getClass().getSimpleName() + ")");

        if (command instanceof VideoStatusPushCommand) {
            boolean isEnabled = ((VideoStatusPushCommand) command).isEnabled();
            setRemoteVideoEnabled(isEnabled);
        } else if (command instanceof AudioStatusPushCommand) {
            boolean isEnabled = ((AudioStatusPushCommand) command).isEnabled();
            setRemoteAudioEnabled(isEnabled);
        } else if (command instanceof UpdateCustomItemsPushCommand) {
            // The items are stored only if they are not older. The update event is dispatched with
            // the pushed keys either way.
            setCustomItems(((UpdateCustomItemsPushCommand) command).getCustomItems(), ((UpdateCustomItemsPushCommand) command).getAffectedAt());
            dispatchEvent(DirectCallEventType.UPDATE_CUSTOM_ITEMS, ((UpdateCustomItemsPushCommand) command).getUpdatedKeys());
        } else if (command instanceof DeleteCustomItemsPushCommand) {
            setCustomItems(((DeleteCustomItemsPushCommand) command).getCustomItems(), ((DeleteCustomItemsPushCommand) command).getAffectedAt());
            dispatchEvent(DirectCallEventType.DELETE_CUSTOM_ITEMS, ((DeleteCustomItemsPushCommand) command).getDeletedKeys());
        } else if (command instanceof OtherDeviceDeclinedPushCommand) {
            // A decline made on another device of the same user is handled as the decline response
            // carried inside the push.
            mStateManager.handleReceivedCommand(((OtherDeviceDeclinedPushCommand) command).getDeclineResponse());
        } else {
            // Every other command goes to the current state.
            mStateManager.handleReceivedCommand(command);
        }
    }

    /**
     * Shared by every peer client this call creates, and returned by getPeerConnectionEvents.
     */
    private PeerConnectionEvents mPeerConnectionEvents = new PeerConnectionEvents() {
        @Override
        public void onLocalDescription(boolean isInitiator, SessionDescription sdp) {
            Logger.d(tag() + "[PCE] onLocalDescription()");

            if (sdp != null && sdp.description != null) {
                // The SDP is compressed asynchronously to base64 before sending. An empty result
                // is dropped. isInitiator picks offer or answer.
                StringUtils.compress(sdp.description, base64 -> {
                    if (base64 != null && base64.length() > 0) {
                        if (isInitiator) {
                            sendOfferRequest(base64);
                        } else {
                            sendAnswerRequest(base64);
                        }
                    }
                });
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            Logger.d(tag() + "[PCE] onIceCandidate(" + (candidate != null ? candidate.toString() : null) + ")");

            sendCandidateRequest(candidate);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            Logger.d(tag() + "[PCE] onIceCandidatesRemoved(" + (candidates != null ? candidates.length : 0) + ")");

            if (candidates != null) {
                sendRemoveCandidatesRequest(candidates);
            }
        }

        @Override
        public void onIceConnected() {
            Logger.d(tag() + "[PCE] onIceConnected()");
            // ICE state changes drive the state manager. onConnected, onDisconnected and onFailed
            // only log.
            mStateManager.onIceConnected();
        }

        @Override
        public void onConnected() {
            Logger.d(tag() + "[PCE] onConnected()");
        }

        @Override
        public void onIceDisconnected() {
            Logger.d(tag() + "[PCE] onIceDisconnected()");
            mStateManager.onIceDisconnected();
        }

        @Override
        public void onIceFailed() {
            Logger.d(tag() + "[PCE] onIceFailed()");
            mStateManager.onIceFailed();
        }

        @Override
        public void onDisconnected() {
            Logger.d(tag() + "[PCE] onDisconnected()");
        }

        @Override
        public void onFailed() {
            Logger.d(tag() + "[PCE] onFailed()");
        }

        @Override
        public void onPeerConnectionClosed() {
            Logger.d(tag() + "[PCE] onPeerConnectionClosed()");
            // Completes the close path started in closePeerConnectionClient.
            mStateManager.onClosed();
        }

        @Override
        public void onPeerConnectionStatsReady(StatsReport[] reports) {

        }

        @Override
        public void onPeerConnectionError(String description) {
            Logger.e(tag() + "[PCE] onPeerConnectionError() => " + description);
            // Any peer-connection error ends the call through the state manager's unknownEnd.
            mStateManager.unknownEnd();
        }

        @Override
        public void onPeerConnectionAudioError(String description) {
            Logger.e(tag() + "[PCE] onPeerConnectionAudioError() => " + description);
        }

        @Override
        public void onLocalVideoSettingsChanged() {
            if (mPeerConnectionClient == null) {
                return;
            }

            // Reads the actual state from the client instead of trusting the requested value.
            boolean isEnabled = mPeerConnectionClient.isVideoEnabled();

            // Sent directly when a call id exists. Otherwise it is queued for
            // sendPendingStatusRequests, like the microphone status.
            if (mCallId != null) {
                mCommandSender.send(new VideoStatusRequest(mCallId, isEnabled), null);
            } else {
                mPendingStatusRequests.setLocalVideoEnabled(isEnabled);
            }

            setLocalVideoEnabled(isEnabled);
            dispatchEvent(DirectCallEventType.LOCAL_VIDEO_SETTINGS_CHANGED);
        }
    };

    void onAudioDeviceChanged(AudioDevice currentAudioDevice, Set<AudioDevice> availableAudioDevices) {
        // Posted to the callback thread, where it reaches the public listener if one is set.
        SendBirdCall.runOnThreadOption(() -> {
            Logger.i(tag() + "onAudioDeviceChanged(currentAudioDevice: " + currentAudioDevice + ", availableAudioDevices: " + availableAudioDevices + ")");
            if (mListener != null) {
                mListener.onAudioDeviceChanged(this, currentAudioDevice, availableAudioDevices);
            }
        });
    }

    void setStateTimerDelay(long delay) {
        // Stops the running state timer, then starts it again with the new delay.
        mStateManager.stopStateTimer();
        mStateManager.startStateTimer(delay);
    }

    PeerConnectionEvents getPeerConnectionEvents() {
        return mPeerConnectionEvents;
    }

    void acceptWithoutSendingAcceptRequest() {
        // Moves straight to the accepting state without going through accept, so mCallOptions and
        // the local flags stay as they were.
        mStateManager.changeState(new DirectCallAcceptingState(null));
    }
}
