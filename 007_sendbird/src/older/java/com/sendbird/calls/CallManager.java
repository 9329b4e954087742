/*
 * Keeps the live DirectCall objects by call ID and routes incoming commands, ringing and
 * audio-device changes to them and to registered listeners. Outgoing calls come from dial and are
 * stored only once the DirectCall reports success. Incoming calls are created from dial or cancel
 * push commands in onEvent. Other per-call commands are looked up by ID and passed to the matching
 * call. A socket-connected event triggers retrieveCommands for all calls that have not ended. Both
 * maps are concurrent, so entries can be added or removed while another thread iterates them.
 */
package com.sendbird.calls;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sendbird.calls.handler.DialHandler;
import com.sendbird.calls.handler.SendBirdCallListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class CallManager implements EventListener, RingingListener, BroadcastListener {
    @NonNull
    private Context mContext;

    @NonNull
    private Map<String, DirectCall> mCallMap;

    @NonNull
    private CommandSender mCommandSender;

    /**
     * Listeners are keyed by a caller-chosen identifier; adding under an existing identifier
     * replaces the old listener.
     */
    @NonNull
    private Map<String, SendBirdCallListener> mSendBirdCallListeners;

    CallManager(@NonNull Context context, @NonNull CommandSender commandSender) {
        mContext = context;
        mCallMap = new ConcurrentHashMap<>();
        mCommandSender = commandSender;
        mSendBirdCallListeners = new ConcurrentHashMap<>();
    }

    /**
     * A null ID returns null without touching the map, since ConcurrentHashMap rejects null keys.
     */
    @Nullable
    DirectCall getCall(String callId) {
        DirectCall call = null;
        if (callId != null) {
            call = mCallMap.get(callId);
            Logger.d("[CallManager] getCall(callId: " + callId + ") => " + (call != null));
        }
        return call;
    }

    @NonNull
    Map<String, SendBirdCallListener> getSendBirdCallListeners() {
        return mSendBirdCallListeners;
    }

    void addSendBirdCallListener(String identifier, SendBirdCallListener listener) {
        Logger.d("[CallManager] addListener(identifier: " + identifier + ")");
        // ConcurrentHashMap throws NullPointerException on a null identifier or listener.
        mSendBirdCallListeners.put(identifier, listener);
    }

    @Nullable
    SendBirdCallListener removeSendBirdCallListener(String identifier) {
        Logger.d("[CallManager] removeListener(identifier: " + identifier + ")");
        return mSendBirdCallListeners.remove(identifier);
    }

    void removeAllSendBirdCallListeners() {
        Logger.d("[CallManager] removeAllListeners()");
        // Removing entries while iterating the key set is allowed, since ConcurrentHashMap
        // iterators are weakly consistent.
        for (String identifier : mSendBirdCallListeners.keySet()) {
            removeSendBirdCallListener(identifier);
        }
    }

    /**
     * Returns the DirectCall at once, but the call enters the map only in the success callback, so
     * a failed dial is never tracked. The handler result in either case is posted through
     * SendBirdCall.runOnThreadOption.
     */
    @NonNull
    DirectCall dial(@NonNull User currentUser, @NonNull DialParams dialParams, DialHandler handler) {
        Logger.d("[CallManager] dial(calleeId: " + dialParams.mCalleeId + ")");

        DirectCall call = new DirectCall(mContext, mCommandSender, currentUser, dialParams, (c, e) -> {
            if (e != null) {
                SendBirdCall.runOnThreadOption(() -> {
                    if (handler != null) {
                        handler.onResult(null, e);
                    }
                });
            } else {
                putCall(c);
                SendBirdCall.runOnThreadOption(() -> {
                    if (handler != null) {
                        handler.onResult(c, null);
                    }
                });
            }
        }, this, this);
        return call;
    }

    /**
     * Calls without an ID are skipped, since the map is keyed by it.
     */
    private void putCall(@NonNull DirectCall call) {
        Logger.d("[CallManager] putCall(callId: " + call.getCallId() + ")");
        if (call.getCallId() != null) {
            mCallMap.put(call.getCallId(), call);
        }
    }

    private void removeCall(@NonNull DirectCall call) {
        Logger.d("[CallManager] removeCall(callId: " + call.getCallId() + ")");
        if (call.getCallId() != null) {
            mCallMap.remove(call.getCallId());
        }
    }

    /**
     * A repeated dial push for a known call ID is ignored, so one incoming call yields one
     * DirectCall.
     */
    private void onDialReceived(@NonNull DialPushCommand dial) {
        DirectCall call = getCall(dial.getCallId());
        if (call == null) {
            call = new DirectCall(mContext, mCommandSender, dial, this, this);
            putCall(call);
        }
    }

    /**
     * A cancel that arrives before its dial still creates and stores a DirectCall. A later dial
     * push with the same ID then finds it in onDialReceived and is ignored.
     */
    private void onCancelReceivedWithoutCall(@NonNull CancelPushCommand cancel) {
        DirectCall call = new DirectCall(mContext, mCommandSender, cancel, this, this);
        putCall(call);
    }

    @Override
    public void onEvent(@NonNull Command command) {
        // The DialPushCommand test comes first, so such a command is handled only by
        // onDialReceived.
        if (command instanceof DialPushCommand) {
            Logger.d("[CallManager] onEvent(command: DialPushCommand)");
            onDialReceived((DialPushCommand) command);
        } else if (command instanceof CallPushCommand) {
            String callId = ((CallPushCommand) command).getCallId();
            DirectCall call = getCall(callId);
            // A cancel for an unknown call creates that call. Any other per-call command for an
            // unknown ID is dropped.
            if (call == null && command instanceof CancelPushCommand) {
                Logger.d("[CallManager] onEvent(command: CancelPushCommand, callId: " + callId + ")");
                onCancelReceivedWithoutCall((CancelPushCommand) command);
            } else {
                Logger.d("[CallManager] onEvent(command: " + command.getClass().getSimpleName() + ", callId: " + callId + ")");
                if (call != null) {
                    call.onEvent(command);
                }
            }
        } else if (command instanceof DirectCallSnapshotCommand) {
            String callId = ((DirectCallSnapshotCommand) command).getCallId();
            DirectCallSnapshot snapshot = ((DirectCallSnapshotCommand) command).getSnapshot();
            DirectCall call = getCall(callId);
            if (call != null) {
                call.onSnapshotReceived(snapshot);
            }
        } else if (command instanceof WebSocketConnectedCommand) {
            Logger.d("[CallManager] " + command.getClass().getSimpleName() + " received.");
            retrieveCommands();
        } else if (command instanceof OtherDeviceDeclinedPushCommand) {
            String callId = ((OtherDeviceDeclinedPushCommand) command).getCallId();
            DirectCall call = getCall(callId);
            if (call != null) {
                call.onEvent(command);
            }
        }
    }

    @Override
    public void onRinging(DirectCall call) {
        // Each listener gets its own posted task. A listener removed between reading the key set
        // and the get is skipped by the null check.
        for (String identifier : mSendBirdCallListeners.keySet()) {
            SendBirdCallListener listener = mSendBirdCallListeners.get(identifier);
            if (listener != null) {
                SendBirdCall.runOnThreadOption(() -> {
                    Logger.i("[CallManager] onRinging(callId: " + call.getCallId() + ")");
                    listener.onRinging(call);
                });
            }
        }
    }

    @Override
    public void onAudioDeviceChanged(AudioDevice currentAudioDevice, Set<AudioDevice> availableAudioDevices) {
        Logger.d("[CallManager] onAudioDeviceChanged(currentAudioDevice: " + currentAudioDevice +
                ", availableAudioDevices: " + availableAudioDevices + ")");
        // Only calls that have not ended hear about the change.
        for (DirectCall call : mCallMap.values()) {
            if (call != null && !call.isEnded()) {
                call.onAudioDeviceChanged(currentAudioDevice, availableAudioDevices);
            }
        }
    }

    /**
     * Collects the IDs of every call that has not ended and asks the command sender for their
     * pending commands. With no such calls, an empty list is still sent.
     */
    void retrieveCommands() {
        List<String> callIds = new ArrayList<>();
        for (DirectCall call : mCallMap.values()) {
            if (!call.isEnded() && call.getCallId() != null) {
                callIds.add(call.getCallId());
            }
        }
        mCommandSender.retrieveCommands(callIds);
    }

    /**
     * Clears the map first, so no new event reaches these calls, then ends each one. The caller
     * blocks until every end listener fires or 10 seconds pass. Example: three calls, one already
     * ended, give a latch of 3; it is counted down once right away and twice by end listeners. A
     * timeout or an interrupt just returns early.
     */
    void endAllCalls() {
        Logger.d("[CallManager] endAllCalls() calls = " + mCallMap.size());
        List<DirectCall> calls = new ArrayList<>(mCallMap.values());
        CountDownLatch lock = new CountDownLatch(calls.size());

        mCallMap.clear();
        for (DirectCall call : calls) {
            if (call != null && !call.isEnded()) {
                call.setEndListener((c) -> {
                    lock.countDown();
                });
                call.end();
            } else {
                lock.countDown();
            }
        }

        try {
            lock.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Detaches each call's listener and then drops the calls, without ending them.
     */
    void clearAllCalls() {
        for (DirectCall call : mCallMap.values()) {
            call.setListener(null);
        }
        mCallMap.clear();
    }
}
