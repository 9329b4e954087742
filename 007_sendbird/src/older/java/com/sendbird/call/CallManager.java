/*
 * Keeps direct calls in a map by call id and routes incoming push commands to them. dial creates a
 * DirectCall and stores it only after its dial callback succeeds. An incoming dial push creates
 * and stores a call if its id is unknown, and other call pushes go to the stored call's onEvent.
 * As the ringing listener, it passes onRinging to every registered SendBirdCallListener through
 * SendBirdCall.runOnThreadOption. Both maps are ConcurrentHashMaps, so the loops below may remove
 * entries while iterating.
 */
package com.sendbird.call;

import android.content.Context;
import android.support.annotation.NonNull;

import com.sendbird.call.handler.DialHandler;
import com.sendbird.call.handler.SendBirdCallListener;

import java.util.concurrent.ConcurrentHashMap;

class CallManager implements EventListener, RingingListener {
    @NonNull private Context mContext;
    @NonNull private ConcurrentHashMap<String, SendBirdCallListener> mSendBirdCallListeners;
    @NonNull private ConcurrentHashMap<String, DirectCall> mCallMap;
    @NonNull private CommandSender mCommandSender;

    CallManager(@NonNull Context context, @NonNull CommandSender commandSender) {
        mContext = context;
        mCallMap = new ConcurrentHashMap<>();
        mCommandSender = commandSender;
        mSendBirdCallListeners = new ConcurrentHashMap<>();
    }

    DirectCall getCall(String callId) {
        DirectCall call = null;
        // ConcurrentHashMap.get throws on a null key, so a null id returns null without a lookup.
        if (callId != null) {
            call = mCallMap.get(callId);
            Logger.d("[CallManager] getCall(callId: " + callId + ") => " + (call != null));
        }
        return call;
    }

    void addSendBirdCallListener(String identifier, SendBirdCallListener listener) {
        Logger.d("[CallManager] addListener(identifier: " + identifier + ")");
        // Adding under an existing identifier replaces the earlier listener.
        mSendBirdCallListeners.put(identifier, listener);
    }

    SendBirdCallListener removeSendBirdCallListener(String identifier) {
        Logger.d("[CallManager] removeListener(identifier: " + identifier + ")");
        return mSendBirdCallListeners.remove(identifier);
    }

    void removeAllSendBirdCallListeners() {
        Logger.d("[CallManager] removeAllListeners()");
        // ConcurrentHashMap key sets tolerate removal during iteration, so this loop does not
        // throw.
        for (String identifier : mSendBirdCallListeners.keySet()) {
            removeSendBirdCallListener(identifier);
        }
    }

    DirectCall dial(String calleeId, boolean isVideoCall, CallOptions callOptions, DialHandler handler) {
        Logger.d("[CallManager] dial(calleeId: " + calleeId + ")");
        // The call is returned at once, but it joins the map only when the dial callback reports
        // no error. This manager is passed to the call as its last argument.
        DirectCall call = new DirectCall(mContext, mCommandSender, calleeId, isVideoCall, callOptions, (dialedCall, e) -> {
            if (e != null) {
                if (handler != null) SendBirdCall.runOnThreadOption(() -> handler.onResult(null, e));
                return;
            }

            putCall(dialedCall);
            if (handler != null) SendBirdCall.runOnThreadOption(() -> handler.onResult(dialedCall, null));
        }, this);
        return call;
    }

    private void putCall(@NonNull DirectCall call) {
        Logger.d("[CallManager] putCall(callId: " + call.getCallId() + ")");
        // A call without an id is never stored, so later push commands cannot find it.
        if (call.getCallId() != null) mCallMap.put(call.getCallId(), call);
    }

    private void removeCall(@NonNull DirectCall call) {
        Logger.d("[CallManager] removeCall(callId: " + call.getCallId() + ")");
        if (call.getCallId() != null) mCallMap.remove(call.getCallId());
    }

    /**
     * A repeat dial push for an id already stored goes to the existing call instead of replacing
     * it.
     */
    private void onDialReceived(@NonNull DialPushCommand command) {
        DirectCall call = getCall(command.getCallId());
        if (call == null) {
            call = new DirectCall(mContext, mCommandSender, command, this);
            putCall(call);
        } else {
            call.onDialReceived();
        }
    }

    /**
     * A cancel for an unknown id still creates and stores a call built from the cancel command.
     */
    private void onCancelReceivedWithoutCall(@NonNull CancelPushCommand command) {
        DirectCall call = new DirectCall(mContext, mCommandSender, command, this);
        putCall(call);
    }

    @Override
    public void onEvent(@NonNull Command command) {
        // Dial pushes are tested first, so they never reach the CallPushCommand branch below.
        if (command instanceof DialPushCommand) {
            Logger.d("[CallManager] onEvent(command: DialPushCommand)");
            onDialReceived((DialPushCommand) command);
        } else if (command instanceof CallPushCommand) {
            String callId = ((CallPushCommand) command).getCallId();
            DirectCall call = getCall(callId);
            if (call == null && command instanceof CancelPushCommand) {
                Logger.d("[CallManager] onEvent(command: CancelPushCommand, callId: " + callId + ")");
                onCancelReceivedWithoutCall((CancelPushCommand) command);
                return;
            }

            Logger.d("[CallManager] onEvent(command: CallPushCommand, callId: " + callId + ")");
            // Push commands for ids with no stored call, other than cancels, are dropped.
            if (call != null) call.onEvent(command);
        }
    }

    @Override
    public void onRinging(DirectCall call) {
        for (String identifier : mSendBirdCallListeners.keySet()) {
            SendBirdCallListener handler = mSendBirdCallListeners.get(identifier);
            if (handler != null) {
                Logger.d("[CallManager] onRinging(callId: " + call.getCallId() + ")");
                // Each listener is notified through its own runnable.
                SendBirdCall.runOnThreadOption(() -> handler.onRinging(call));
            }
        }
    }

    void endAllCalls() {
        Logger.d("[CallManager] endAllCalls() calls = " + mCallMap.size());
        for (String key : mCallMap.keySet()) {
            DirectCall call = mCallMap.get(key);
            // Only calls not yet ended get end(). The map is then cleared regardless, so ended and
            // live calls are both forgotten.
            if (call != null && !call.isEnded()) {
                call.end();
            }
        }
        mCallMap.clear();
    }

    /**
     * Detaches each call's listener and forgets the calls without ending them, unlike endAllCalls.
     */
    void clearAllCalls() {
        for (String key : mCallMap.keySet()) {
            mCallMap.get(key).setListener(null);
        }
        mCallMap.clear();
    }
}
