/*
 * Tracks the calls of one client and routes incoming call commands to them. Calls placed by dial
 * sit in a temporary map under a random id until the dial ack arrives, then move to the main map
 * keyed by call id. Incoming commands arrive through onEvent, are matched to a call by id, and may
 * create a call record for a dial or a cancel with no known call. Listeners registered by
 * identifier are told of ringing calls. endAllCalls empties both maps and blocks until the ongoing
 * calls end or ten seconds pass.
 */
package com.sendbird.calls;

import android.content.Context;
import android.support.annotation.NonNull;

import com.sendbird.calls.handler.DialHandler;
import com.sendbird.calls.handler.SendBirdCallListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class CallManager implements EventListener, RingingListener, BroadcastListener {
    @NonNull private Context mContext;
    /**
     * Calls that have a call id, keyed by that id; getCall, audio updates and command retrieval
     * only see calls here.
     */
    @NonNull private Map<String, DirectCall> mCallMap;
    /**
     * Outgoing calls waiting for their dial ack, keyed by a random UUID because the call id is not
     * known yet.
     */
    @NonNull private Map<String, DirectCall> mTempCallMap;
    @NonNull private CommandSender mCommandSender;
    /**
     * Concurrent maps let listeners, calls and commands be added or removed from other threads
     * while they are iterated.
     */
    @NonNull private Map<String, SendBirdCallListener> mSendBirdCallListeners;

    CallManager(@NonNull Context context, @NonNull CommandSender commandSender) {
        mContext = context;
        mCallMap = new ConcurrentHashMap<>();
        mTempCallMap = new ConcurrentHashMap<>();
        mCommandSender = commandSender;
        mSendBirdCallListeners = new ConcurrentHashMap<>();
    }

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
        mSendBirdCallListeners.put(identifier, listener);
    }

    SendBirdCallListener removeSendBirdCallListener(String identifier) {
        Logger.d("[CallManager] removeListener(identifier: " + identifier + ")");
        return mSendBirdCallListeners.remove(identifier);
    }

    void removeAllSendBirdCallListeners() {
        Logger.d("[CallManager] removeAllListeners()");

        // The key set of a concurrent map can be iterated while entries are removed, so removing
        // inside the loop throws no ConcurrentModificationException.
        for (String identifier : mSendBirdCallListeners.keySet()) {
            removeSendBirdCallListener(identifier);
        }
    }


    private void putCall(@NonNull DirectCall call) {
        Logger.d("[CallManager] putCall(callId: " + call.getCallId() + ")");

        // A call without an id cannot be keyed, so it is silently not stored.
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


    private void putTempCall(@NonNull String tempCallId, @NonNull DirectCall call) {
        Logger.d("[CallManager] putTempCall(tempCallId: " + tempCallId + ")");

        // Only a call that has no id yet is stored; a call that already has one is ignored here.
        if (call.getCallId() == null) {
            mTempCallMap.put(tempCallId, call);
        }
    }

    private void removeTempCall(@NonNull String tempCallId) {
        Logger.d("[CallManager] removeTempCall(tempCallId: " + tempCallId + ")");
        mTempCallMap.remove(tempCallId);
    }


    DirectCall dial(
            @NonNull User currentUser,
            @NonNull DialParams dialParams,
            DialHandler handler) {
        Logger.d("[CallManager] dial(calleeId: " + dialParams.mCalleeId + ")");
        // The call starts with no id; the id comes back in the dial ack.
        DirectCall directCall = new DirectCall(mContext, mCommandSender, this, this, /*callId*/null);

        String tempCallId = UUID.randomUUID().toString();
        putTempCall(tempCallId, directCall);

        directCall.dial(currentUser, dialParams, (DirectCall call, SendBirdException e) -> {
            Logger.i("[CallManager] onDialAckReceived(e: " + e + ")");
            // The entry is gone if endAllCalls cleared the temporary map before the ack arrived;
            // such a call is then not registered under its new id.
            boolean pending = mTempCallMap.containsKey(tempCallId);
            removeTempCall(tempCallId);

            if (e != null) {
                // An error is reported with a null call, and the call is never moved into the main
                // map.
                SendBirdCall.runOnThreadOption(() -> {
                    if (handler != null) {
                        handler.onResult(null, e);
                    }
                });

                return;
            }

            // A call still pending is registered before the handler is scheduled, so getCall works
            // from inside the handler.
            if (pending) {
                putCall(call);
            }

            SendBirdCall.runOnThreadOption(() -> {
                if (handler != null) {
                    handler.onResult(call, /*e*/null);
                }
            });
        });

        return directCall;
    }


    private void onDialReceived(@NonNull DialPushCommand command) {
        Logger.d("[CallManager] onDialReceived(callId: " + command.getCallId() + ")");

        // A dial for an id already known is ignored, so a repeated dial push does not create a
        // second call or restart it.
        DirectCall call = getCall(command.getCallId());

        if (call == null) {
            call = new DirectCall(mContext, mCommandSender, this, this, command.getCallId());

            putCall(call);
            call.onDialReceived(command);
        }
    }

    private void onCancelReceivedWithoutCall(@NonNull CancelPushCommand command) {
        Logger.d("[CallManager] onCancelReceivedWithoutCall()");

        // A cancel may arrive before its dial; a call record is created so the cancel can still be
        // applied and reported.
        DirectCall call = new DirectCall(mContext, mCommandSender, this, this, command.getCallId());

        putCall(call);
        call.onCancelReceivedWithoutCall(command);
    }


    @Override
    public void onEvent(@NonNull Command command) {
        if (command instanceof DialPushCommand) {
            Logger.d("[CallManager] onEvent(command: DialPushCommand)");

            onDialReceived((DialPushCommand) command);
        } else if (command instanceof CallPushCommand) {
            // Pushes for unknown call ids are dropped, except a cancel, which gets its own call
            // record.
            String callId = ((CallPushCommand) command).getCallId();
            DirectCall call = getCall(callId);

            if (call == null && command instanceof CancelPushCommand) {
                Logger.d("[CallManager] onEvent(command: CancelPushCommand, callId: " + callId + ")");

                onCancelReceivedWithoutCall((CancelPushCommand) command);

                return;
            }

            Logger.d("[CallManager] onEvent(command: " + command.getClass().getSimpleName() + ", callId: " + callId + ")");

            if (call != null) {
                call.onEvent(command);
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

            // On each websocket connect, the commands for ongoing calls are fetched again, so
            // events missed while offline can be replayed.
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
        for (String identifier : mSendBirdCallListeners.keySet()) {
            // The listener may have been removed between reading the key set and this lookup,
            // hence the null check.
            SendBirdCallListener handler = mSendBirdCallListeners.get(identifier);

            if (handler != null) {
                // Each listener gets its own task on the callback thread chosen by SendBirdCall.
                SendBirdCall.runOnThreadOption(() -> {
                    Logger.i("[CallManager] onRinging(callId: " + call.getCallId() + ")");
                    handler.onRinging(call);
                });
            }
        }
    }


    @Override
    public void onAudioDeviceChanged(
            AudioDevice currentAudioDevice,
            Set<AudioDevice> availableAudioDevices) {
        Logger.d("[CallManager] onAudioDeviceChanged(currentAudioDevice: " + currentAudioDevice + ", availableAudioDevices: " + availableAudioDevices + ")");

        // Only ongoing calls in the main map hear of the change; calls still waiting for their
        // dial ack do not.
        for (DirectCall call : mCallMap.values()) {
            if (call != null && call.isOngoing()) {
                call.onAudioDeviceChanged(currentAudioDevice, availableAudioDevices);
            }
        }
    }

    void retrieveCommands() {
        List<String> ongoingCallIds = new ArrayList<>();

        for (DirectCall call : mCallMap.values()) {
            // Ongoing calls with an id are the ones whose missed commands are requested from the
            // server.
            if (call.isOngoing() && call.getCallId() != null) {
                ongoingCallIds.add(call.getCallId());
            }
        }

        mCommandSender.retrieveCommands(ongoingCallIds);
    }

    /**
     * The call lists, including calls waiting for their dial ack, are copied and the maps cleared
     * first, so later events for these calls are
     * dropped. The latch needs one count per copied call. Calls that are not ongoing count down at
     * once; ongoing ones count down when their end listener fires. This blocks the caller for at
     * most 10 seconds, and an interrupt ends the wait early.
     */
    void endAllCalls() {
        Logger.d("[CallManager] endAllCalls() calls = " + mCallMap.size());
        List<DirectCall> calls = new ArrayList<>(mCallMap.values());
        calls.addAll(mTempCallMap.values());
        CountDownLatch lock = new CountDownLatch(calls.size());
        mCallMap.clear();
        mTempCallMap.clear();

        for (DirectCall call : calls) {
            if (call != null && call.isOngoing()) {
                call.setEndListener(c -> lock.countDown());
                call.end();
            } else {
                lock.countDown();
            }
        }

        try {
            lock.await(10L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts ongoing calls in both maps, so an outgoing call still waiting for its ack counts too.
     */
    int getOngoingCallCount() {
        int ongoingCalls = 0;

        for (DirectCall call : mCallMap.values()) {
            if (call.isOngoing()) {
                ongoingCalls++;
            }
        }

        for (DirectCall call : mTempCallMap.values()) {
            if (call.isOngoing()) {
                ongoingCalls++;
            }
        }

        return ongoingCalls;
    }

    /**
     * Listeners are detached before the map is cleared so the dropped calls report nothing more;
     * the temporary map is left as it is.
     */
    void clearAllCalls() {
        for (DirectCall call : mCallMap.values()) {
            call.setListener(null);
        }

        mCallMap.clear();
    }
}
