/*
 * Base for the call states: it holds the state timer delay and gives each event of the action
 * interface a default that logs the state name and call ID. The shown subclasses override the
 * events they handle, call the super method first so the log and any recorded end result happen
 * before they change state, and leave the rest to these defaults, none of which change state.
 * Three defaults do more than log: an end push, a successful end acknowledgement and another
 * device accepting each record how the call ended on the call object.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

abstract class DirectCallState implements DirectCallStateAction {
    /**
     * Defaults to 60000 ms (60 * 1000); dialing and ringing replace it with the ringing timeout,
     * and reconnecting and ICE restarting with 30000 ms.
     */
    private long mStateTimerDelay = 60 * 1000;

    @NonNull
    abstract String getStateName();

    /**
     * Entry work of the state, such as starting timers and sending requests; it takes the manager
     * so it can reach the call and the timers.
     */
    abstract void onCreate(DirectCallStateManager stateManager);

    /**
     * Exit work; subclasses use it to stop timers started in onCreate.
     */
    abstract void onDestroy(DirectCallStateManager stateManager);

    void setStateTimerDelay(long millis) {
        mStateTimerDelay = millis;
    }

    long getStateTimerDelay() {
        return mStateTimerDelay;
    }

    @Override
    public void onDialAckReceived(DirectCallStateManager stateManager, DialResponse response, SendBirdException e) {
        Logger.d("[" + getStateName() + "] onDialAckReceived(callId: " + stateManager.getDirectCall().getCallId() + ")");
    }

    @Override
    public void accept(DirectCallStateManager stateManager) {
        Logger.d("[" + getStateName() + "] accept(callId: " + stateManager.getDirectCall().getCallId() + ")");
    }

    @Override
    public void onAcceptAckReceived(DirectCallStateManager stateManager, AcceptResponse response, SendBirdException e) {
        Logger.d("[" + getStateName() + "] onAcceptAckReceived(callId: " + stateManager.getDirectCall().getCallId() + ", e: " + e + ")");
    }

    @Override
    public void onAcceptReceived(DirectCallStateManager stateManager, AcceptPushCommand command) {
        Logger.d("[" + getStateName() + "] onAcceptReceived(callId: " + stateManager.getDirectCall().getCallId() + ")");
    }

    @Override
    public void onOtherDeviceAccepted(DirectCallStateManager stateManager) {
        Logger.d("[" + getStateName() + "] onOtherDeviceAccepted(callId: " + stateManager.getDirectCall().getCallId() + ")");
        // Marks the call as ended locally for this reason, so a state that then closes already has
        // its end result.
        stateManager.getDirectCall().setLocalEndedCall(DirectCallEndResult.OTHER_DEVICE_ACCEPTED);
    }

    @Override
    public void end(DirectCallStateManager stateManager) {
        Logger.d("[" + getStateName() + "] end(callId: " + stateManager.getDirectCall().getCallId() + ")");
    }

    @Override
    public void unknownEnd(DirectCallStateManager stateManager) {
        Logger.d("[" + getStateName() + "] unknownEnd(callId: " + stateManager.getDirectCall().getCallId() + ")");
    }

    @Override
    public void onEndAckReceived(DirectCallStateManager stateManager, BaseEndResponse response, SendBirdException e) {
        Logger.d("[" + getStateName() + "] onEndAckReceived(callId: " + stateManager.getDirectCall().getCallId() + ", type: " + response.getClass().getSimpleName() + ", e: " + e + ")");
        // Only a successful acknowledgement has an end result and call log to store; on error
        // nothing is recorded and the overriding state decides what to do.
        if (e == null) {
            stateManager.getDirectCall().setEndedCall(response.getEndResult(), response.getEndedCallLog());
        }
    }

    @Override
    public void onEndReceived(DirectCallStateManager stateManager, BaseEndPushCommand command) {
        Logger.d("[" + getStateName() + "] onEndReceived(callId: " + stateManager.getDirectCall().getCallId() + ", type: " + command.getClass().getSimpleName() + ")");
        // An end push always records its result, unlike the acknowledgement, which needs a null
        // exception.
        stateManager.getDirectCall().setEndedCall(command.getEndResult(), command.getEndedCallLog());
    }

    @Override
    public void onOfferReceived(DirectCallStateManager stateManager, OfferPushCommand command) {
        Logger.d("[" + getStateName() + "] onOfferReceived(callId: " + stateManager.getDirectCall().getCallId() + ")");
    }

    @Override
    public void onAnswerReceived(DirectCallStateManager stateManager, AnswerPushCommand command) {
        Logger.d("[" + getStateName() + "] onAnswerReceived(callId: " + stateManager.getDirectCall().getCallId() + ")");
    }

    @Override
    public void onStateTimeout(DirectCallStateManager stateManager) {
        Logger.d("[" + getStateName() + "] onStateTimeout(callId: " + stateManager.getDirectCall().getCallId() + ")");
    }

    @Override
    public void onConnectionTimeout(DirectCallStateManager stateManager) {
        Logger.d("[" + getStateName() + "] onConnectionTimeout(callId: " + stateManager.getDirectCall().getCallId() + ")");
    }

    @Override
    public void onIceConnected(DirectCallStateManager stateManager) {
        Logger.d("[" + getStateName() + "] onIceConnected(callId: " + stateManager.getDirectCall().getCallId() + ")");
    }

    @Override
    public void onIceDisconnected(DirectCallStateManager stateManager) {
        Logger.d("[" + getStateName() + "] onIceDisconnected(callId: " + stateManager.getDirectCall().getCallId() + ")");
    }

    @Override
    public void onIceFailed(DirectCallStateManager stateManager) {
        Logger.d("[" + getStateName() + "] onIceFailed(callId: " + stateManager.getDirectCall().getCallId() + ")");
    }

    @Override
    public void onClosed(DirectCallStateManager stateManager) {
        Logger.d("[" + getStateName() + "] onClosed(callId: " + stateManager.getDirectCall().getCallId() + ")");
    }
}
