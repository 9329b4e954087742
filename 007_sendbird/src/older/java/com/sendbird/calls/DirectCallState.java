/*
 * Defines the base of the direct call state machine. Each state has a name, a timer delay,
 * onCreate and onDestroy hooks, and one method per local action, server acknowledgement, server
 * push or ICE event. Every event method here only writes a log line tagged with the state name and
 * call id, so a state reacts only to the events it overrides. The shown overrides call super first
 * to keep that log line, then send any request and swap in the next state through
 * call.changeState.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

abstract class DirectCallState {
    /**
     * 60 * 1000 = 60000 ms, one minute. States read it with getTimerDelay() when starting their
     * state timer, and a subclass can lower it from its constructor, as the reconnecting state
     * does with 30000.
     */
    private long mTimerDelay = 60*1000;

    void setTimerDelay(long delayMillis) {
        mTimerDelay = delayMillis;
    }

    long getTimerDelay() {
        return mTimerDelay;
    }

    /**
     * Used as the prefix of every log line below, so each state returns its own class's simple
     * name.
     */
    @NonNull
    abstract String getStateName();

    /**
     * Entry and exit hooks each state must implement; among the shown states, those that start a
     * state timer in onCreate stop it in onDestroy.
     */
    abstract void onCreate(DirectCall call);
    abstract void onDestroy(DirectCall call);

    /**
     * Acknowledgement callbacks take the server's error, or null on success; the idle state's
     * override branches on it to pick ended or dialing.
     */
    void onDialAckReceived(DirectCall call, SendBirdException e) {
        Logger.d("[" + getStateName() + "] onDialAckReceived(callId: " + call.getCallId() + ", e: " + e + ")");
    }
    /**
     * Local actions from the app or the call; a state that does not override one ignores it apart
     * from this log line.
     */
    void accept(DirectCall call, AcceptParams params) {
        Logger.d("[" + getStateName() + "] accept(callId: " + call.getCallId() + ")");
    }
    void onAcceptAckReceived(DirectCall call, SendBirdException e) {
        Logger.d("[" + getStateName() + "] onAcceptAckReceived(callId: " + call.getCallId() + ", e: " + e + ")");
    }
    void end(DirectCall call) {
        Logger.d("[" + getStateName() + "] end(callId: " + call.getCallId() + ")");
    }
    void onCancelAckReceived(DirectCall call, SendBirdException e) {
        Logger.d("[" + getStateName() + "] onCancelAckReceived(callId: " + call.getCallId() + ", e: " + e + ")");
    }
    void onDeclineAckReceived(DirectCall call, SendBirdException e) {
        Logger.d("[" + getStateName() + "] onDeclineAckReceived(callId: " + call.getCallId() + ", e: " + e + ")");
    }
    void onNoAnswerAckReceived(DirectCall call, SendBirdException e) {
        Logger.d("[" + getStateName() + "] onNoAnswerAckReceived(callId: " + call.getCallId() + ", e: " + e + ")");
    }
    void onEndAckReceived(DirectCall call, SendBirdException e) {
        Logger.d("[" + getStateName() + "] onEndAckReceived(callId: " + call.getCallId() + ", e: " + e + ")");
    }
    void unknownEnd(DirectCall call) {
        Logger.d("[" + getStateName() + "] unknownEnd(callId: " + call.getCallId() + ")");
    }
    void onUnknownEndAckReceived(DirectCall call, SendBirdException e) {
        Logger.d("[" + getStateName() + "] onUnknownEndAckReceived(callId: " + call.getCallId() + ", e: " + e + ")");
    }
    void timeout(DirectCall call) {
        Logger.d("[" + getStateName() + "] timeout(callId: " + call.getCallId() + ")");
    }
    void onTimeoutAckReceived(DirectCall call, SendBirdException e) {
        Logger.d("[" + getStateName() + "] onTimeoutAckReceived(callId: " + call.getCallId() + ", e: " + e + ")");
    }
    /**
     * Server pushes and ICE events follow. Each is a no-op outside the states that override it;
     * for example, among the shown states onIceConnected changes state only in offering and
     * reconnecting.
     */
    void onDialReceived(DirectCall call) {
        Logger.d("[" + getStateName() + "] onDialReceived(callId: " + call.getCallId() + ")");
    }
    void onAcceptReceived(DirectCall call, AcceptPushCommand command) {
        Logger.d("[" + getStateName() + "] onAcceptReceived(callId: " + call.getCallId() + ")");
    }
    void onOtherDeviceAccepted(DirectCall call) {
        Logger.d("[" + getStateName() + "] onOtherDeviceAccepted(callId: " + call.getCallId() + ")");
    }
    void onOfferReceived(DirectCall call, String sdp) {
        Logger.d("[" + getStateName() + "] onOfferReceived(callId: " + call.getCallId() + ")");
    }
    void onAnswerReceived(DirectCall call, String sdp) {
        Logger.d("[" + getStateName() + "] onAnswerReceived(callId: " + call.getCallId() + ")");
    }
    void onIceConnected(DirectCall call) {
        Logger.d("[" + getStateName() + "] onIceConnected(callId: " + call.getCallId() + ")");
    }
    void onIceDisconnected(DirectCall call) {
        Logger.d("[" + getStateName() + "] onIceDisconnected(callId: " + call.getCallId() + ")");
    }
    void onIceFailed(DirectCall call) {
        Logger.d("[" + getStateName() + "] onIceFailed(callId: " + call.getCallId() + ")");
    }
    void onClosed(DirectCall call) {
        Logger.d("[" + getStateName() + "] onClosed(callId: " + call.getCallId() + ")");
    }
    void onCancelReceived(DirectCall call) {
        Logger.d("[" + getStateName() + "] onCancelReceived(callId: " + call.getCallId() + ")");
    }
    void onDeclineReceived(DirectCall call) {
        Logger.d("[" + getStateName() + "] onDeclineReceived(callId: " + call.getCallId() + ")");
    }
    void onNoAnswerReceived(DirectCall call) {
        Logger.d("[" + getStateName() + "] onNoAnswerReceived(callId: " + call.getCallId() + ")");
    }
    void onEndReceived(DirectCall call) {
        Logger.d("[" + getStateName() + "] onEndReceived(callId: " + call.getCallId() + ")");
    }
    void onUnknownEndReceived(DirectCall call) {
        Logger.d("[" + getStateName() + "] onUnknownEndReceived(callId: " + call.getCallId() + ")");
    }
    void onTimeoutReceived(DirectCall call) {
        Logger.d("[" + getStateName() + "] onTimeout(callId: " + call.getCallId() + ")");
    }
    void onConnectionLostReceived(DirectCall call) {
        Logger.d("[" + getStateName() + "] onConnectionLostReceived(callId: " + call.getCallId() + ")");
    }
}
