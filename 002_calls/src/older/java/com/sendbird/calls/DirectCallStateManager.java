/*
 * Drives one DirectCall through a state pattern: the current DirectCallState receives every user
 * action, ICE event, peer command and timer timeout, and may call changeState to replace itself,
 * which runs onDestroy on the old state and onCreate on the new one. User and ICE actions are
 * queued on one background thread so they run in submission order, while peer commands run on the
 * caller's thread and timeouts on Timer threads. All of these paths meet in the synchronized
 * doStateAction, so only one state callback runs at a time and mCurrentState does not change under
 * a running callback.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.IceCandidate;

class DirectCallStateManager {
    private DirectCall mDirectCall;
    private DirectCallState mCurrentState;
    /**
     * Orders user and ICE actions; once it is shut down, runOnSingleThreadExecutor drops new
     * actions instead of throwing.
     */
    private ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();
    private Timer mStateTimer = new Timer();
    /**
     * Kept separate from the state timer so a state timeout and a connection timeout can be
     * pending at once; stopping one leaves the other running.
     */
    private Timer mConnectionTimer = new Timer();

    DirectCallStateManager(DirectCall directCall, DirectCallState initialState) {
        mDirectCall = directCall;
        mCurrentState = initialState;
    }

    /**
     * The constructor does not run the initial state's onCreate; this call does, and changeState
     * runs onCreate only for states set later.
     */
    void onCreate() {
        mCurrentState.onCreate(this);
    }

    DirectCall getDirectCall() {
        return mDirectCall;
    }

    /**
     * Compares by state name, not identity, so asking for a new instance of the current state is a
     * no-op: neither onDestroy nor onCreate runs. The old state is destroyed before the new one is
     * stored, so anything onDestroy does still sees the old state as mCurrentState.
     */
    void changeState(@NonNull final DirectCallState nextState) {
        Logger.d("[StateManager] changeState(). " + mCurrentState.getStateName() + " => " + nextState.getStateName());
        if (mCurrentState.getStateName().equals(nextState.getStateName())) {
            return;
        }

        mCurrentState.onDestroy(this);
        mCurrentState = nextState;
        mCurrentState.onCreate(this);
    }

    /**
     * An earlier state timer is cancelled before the field is replaced. The timeout goes to
     * whichever state is current when it fires, which may not be the state that started it.
     */
    void startStateTimer(long delay) {
        Logger.d("[StateManager][" + mCurrentState.getStateName() + "] => " + "startStateTimer(" + delay + ")");
        if (mStateTimer != null) mStateTimer.cancel();
        mStateTimer = new Timer();
        mStateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timeout takes the same lock as every other action, so it waits for any
                // running callback before reaching the state.
                DirectCallStateManager.this.doStateAction(() -> DirectCallStateManager.this.mCurrentState.onStateTimeout(DirectCallStateManager.this));
            }
        }, delay);
    }

    void stopStateTimer() {
        Logger.d("[StateManager][" + mCurrentState.getStateName() + "] => " + "stopStateTimer()");
        if (mStateTimer != null) {
            mStateTimer.cancel();
            mStateTimer = null;
        }
    }

    void startConnectionTimer() {
        // Converts seconds to milliseconds: a timeout of 60 gives a delay of 60000 ms. The option
        // is read on each start, so a changed value applies to the next connection timer.
        long delay = SendBirdCall.Options.mCallConnectionTimeoutSec * 1000;
        Logger.d("[StateManager][" + mCurrentState.getStateName() + "] => " + "startConnectionTimer(" + delay + ")");
        // Like the state timer, an earlier connection timer is cancelled here.
        mConnectionTimer.cancel();
        mConnectionTimer = new Timer();
        mConnectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                DirectCallStateManager.this.doStateAction(() -> DirectCallStateManager.this.mCurrentState.onConnectionTimeout(DirectCallStateManager.this));
            }
        }, delay);
    }

    void stopConnectionTimer() {
        Logger.d("[StateManager][" + mCurrentState.getStateName() + "] => " + "stopConnectionTimer()");
        mConnectionTimer.cancel();
    }

    /**
     * Methods for command from peer DEVICE
     */
    void handleReceivedCommand(Command command) {
        handleReceivedCommand(command, null);
    }

    /**
     * Dispatches by command type, tested in the order shown, so a command matching several
     * branches reaches only the first; a command matching none is dropped. Runs under the lock on
     * the calling thread, not on the executor. e is passed only to the dial, accept and end ack
     * handlers. An AcceptRequest is handled as a local accept.
     */
    void handleReceivedCommand(Command command, SendBirdException e) {
        Logger.d("[StateManager] handleCommand(command: " + command + ", e: " + e + ")");
        doStateAction(() -> {
            if (command instanceof DialResponse) {
                mCurrentState.onDialAckReceived(DirectCallStateManager.this, (DialResponse) command, e);

            } else if (command instanceof AcceptRequest) {
                mCurrentState.accept(DirectCallStateManager.this);

            } else if (command instanceof AcceptResponse) {
                mCurrentState.onAcceptAckReceived(DirectCallStateManager.this, (AcceptResponse) command, e);

            } else if (command instanceof AcceptPushCommand) {
                mCurrentState.onAcceptReceived(DirectCallStateManager.this, (AcceptPushCommand) command);

            } else if (command instanceof OtherDeviceAcceptedPushCommand) {
                mCurrentState.onOtherDeviceAccepted(DirectCallStateManager.this);

            } else if (command instanceof BaseEndResponse) {
                mCurrentState.onEndAckReceived(DirectCallStateManager.this, (BaseEndResponse) command, e);

            } else if (command instanceof BaseEndPushCommand) {
                mCurrentState.onEndReceived(DirectCallStateManager.this, (BaseEndPushCommand) command);

            } else if (command instanceof OfferPushCommand) {
                mCurrentState.onOfferReceived(DirectCallStateManager.this, (OfferPushCommand) command);

            } else if (command instanceof AnswerPushCommand) {
                mCurrentState.onAnswerReceived(DirectCallStateManager.this, (AnswerPushCommand) command);

            } else if (command instanceof CandidatePushCommand) {
                // Candidate pushes bypass the state and go straight to the call; a push without a
                // candidate is ignored.
                Candidate candidate = ((CandidatePushCommand) command).getCandidate();
                if (candidate != null) {
                    IceCandidate iceCandidate = new IceCandidate(candidate.getSdpMid(), candidate.getSdpMlineIndex(), candidate.getSdp());
                    mDirectCall.addRemoteIceCandidate(iceCandidate);
                }

            } else if (command instanceof RemoveCandidatesPushCommand) {
                List<Candidate> candidates = ((RemoveCandidatesPushCommand) command).getCandidates();
                // Builds one IceCandidate per list entry, keeping list order, and skips the call
                // entirely when the list is null or empty.
                if (null != candidates && candidates.size() > 0) {
                    IceCandidate[] iceCandidates = new IceCandidate[candidates.size()];
                    for (int i = 0; i < candidates.size(); ++i) {
                        Candidate candidate = candidates.get(i);
                        if (candidate != null) {
                            iceCandidates[i] = new IceCandidate(candidate.getSdpMid(), candidate.getSdpMlineIndex(), candidate.getSdp());
                        }
                    }
                    mDirectCall.removeRemoteIceCandidates(iceCandidates);
                }
            }
        });
    }

    /**
     * User actions
     */
    void accept() {
        // Queued rather than run directly, so several user or ICE actions run one after another in
        // call order without blocking the caller.
        runOnSingleThreadExecutor(() ->
                doStateAction(() -> mCurrentState.accept(DirectCallStateManager.this)));
    }

    void end() {
        runOnSingleThreadExecutor(() ->
        doStateAction(() -> mCurrentState.end(DirectCallStateManager.this)));
    }

    void unknownEnd() {
        runOnSingleThreadExecutor(() ->
                doStateAction(() -> mCurrentState.unknownEnd(DirectCallStateManager.this)));
    }

    /**
     * ICE actions
     */
    void onIceConnected() {
        runOnSingleThreadExecutor(() ->
                doStateAction(() -> mCurrentState.onIceConnected(DirectCallStateManager.this)));
    }

    void onIceDisconnected() {
        runOnSingleThreadExecutor(() ->
                doStateAction(() -> mCurrentState.onIceDisconnected(DirectCallStateManager.this)));
    }

    void onIceFailed() {
        runOnSingleThreadExecutor(() ->
                doStateAction(() -> mCurrentState.onIceFailed(DirectCallStateManager.this)));
    }

    void onClosed() {
        runOnSingleThreadExecutor(() ->
                doStateAction(() -> mCurrentState.onClosed(DirectCallStateManager.this)));
    }

    /**
     * Synchronized on this manager, so timer, command and queued actions never run state callbacks
     * concurrently. A callback that re-enters doStateAction on the same thread takes the lock
     * again instead of deadlocking, because Java monitors are reentrant.
     */
    private synchronized void doStateAction(Runnable runnable) {
        runnable.run();
    }

    private void runOnSingleThreadExecutor(Runnable runnable) {
        // Actions submitted while the executor is null or shut down are dropped without reaching
        // any state.
        if (mSingleThreadExecutor != null && !mSingleThreadExecutor.isShutdown()) {
            mSingleThreadExecutor.execute(runnable);
        }
    }
}
