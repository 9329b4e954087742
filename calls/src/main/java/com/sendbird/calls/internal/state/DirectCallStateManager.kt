/*
 * Drives one direct call through its states by passing every event to the current DirectCallState
 * object, which may then call changeState, which runs the old state's onDestroy and the new
 * state's onCreate. Events come from server responses and push commands, from local API calls and
 * peer connection callbacks, and from two timers. API calls and peer connection events are queued
 * on a single worker thread, while commands and timer expiries run on the calling thread. All of
 * them pass through doStateAction, so only one state method runs at a time.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCallImpl
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.directcall.AcceptPushCommand
import com.sendbird.calls.internal.command.directcall.AcceptRequest
import com.sendbird.calls.internal.command.directcall.AcceptResponse
import com.sendbird.calls.internal.command.directcall.AnswerPushCommand
import com.sendbird.calls.internal.command.directcall.BaseEndPushCommand
import com.sendbird.calls.internal.command.directcall.BaseEndResponse
import com.sendbird.calls.internal.command.directcall.CandidatePushCommand
import com.sendbird.calls.internal.command.directcall.DialResponse
import com.sendbird.calls.internal.command.directcall.OfferPushCommand
import com.sendbird.calls.internal.command.directcall.OtherDeviceAcceptedPushCommand
import com.sendbird.calls.internal.command.directcall.RemoveCandidatesPushCommand
import com.sendbird.calls.internal.command.directcall.SignalingPushCommand
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.internal.util.uncompress
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

@Suppress("MemberVisibilityCanBePrivate")
internal class DirectCallStateManager(val directCall: DirectCallImpl, currentState: DirectCallState) {
    var currentState: DirectCallState = currentState
        private set

    /**
     * It has one worker thread, so queued actions run one at a time in the order they were
     * submitted.
     */
    private val singleThreadExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Both timers are created with the manager, set to null when stopped and rebuilt on each
     * start.
     */
    private var stateTimer: Timer? = Timer()
    private var connectionTimer: Timer? = Timer()

    /**
     * The constructor only stores the initial state and does not run its onCreate, so this must be
     * called once; changeState runs onCreate only for later states.
     */
    fun onCreate() {
        currentState.onCreate(this)
    }

    fun changeState(nextState: DirectCallState) {
        Logger.v("${tag()} changeState(). ${currentState.stateName} => ${nextState.stateName}")
        // States are compared by stateName rather than by identity, so moving to a new instance of
        // a state with the same name does nothing: no onDestroy and no onCreate.
        if (currentState.stateName == nextState.stateName) return
        currentState.onDestroy(this)
        currentState = nextState
        currentState.onCreate(this)
    }

    fun startStateTimer(delayMillis: Long) {
        Logger.v("${tag()}[${currentState.stateName}] => startStateTimer($delayMillis)")
        // Each start cancels the previous Timer and creates a new one; stopStateTimer cancels the one held here.
        stateTimer?.cancel()
        // A java.util.Timer that has been cancelled rejects new tasks, so each start needs a fresh
        // Timer instead of reusing the old one.
        stateTimer = Timer()
        stateTimer?.schedule(object : TimerTask() {
            override fun run() {
                // The task runs on the Timer's own thread, and doStateAction keeps it from
                // overlapping with commands or queued actions.
                doStateAction {
                    currentState.onStateTimeout(this@DirectCallStateManager)
                }
            }
        }, delayMillis)
    }

    fun stopStateTimer() {
        Logger.v("${tag()}[${currentState.stateName}] => stopStateTimer()")
        stateTimer?.cancel()
        stateTimer = null
    }

    fun startConnectionTimer() {
        // The option is in seconds and is multiplied by the Long 1000L, so a 60 second setting
        // gives a delay of 60000 ms.
        val delayMillis = SendBirdCall.Options.callConnectionTimeoutSec * 1000L
        Logger.v("${tag()}[${currentState.stateName}] => startConnectionTimer($delayMillis)")
        connectionTimer?.cancel()
        connectionTimer = Timer()
        connectionTimer?.schedule(object : TimerTask() {
            override fun run() {
                doStateAction {
                    currentState.onConnectionTimeout(this@DirectCallStateManager)
                }
            }
        }, delayMillis)
    }

    fun stopConnectionTimer() {
        Logger.v("${tag()}[${currentState.stateName}] => stopConnectionTimer()")
        connectionTimer?.cancel()
        connectionTimer = null
    }

    /**
     * For Java callers this also creates a one-argument overload in which the error e is null.
     */
    @JvmOverloads
    fun handleReceivedCommand(command: Command, e: SendBirdException? = null) {
        Logger.v("${tag()} handleCommand(command: $command, e: $e)")
        doStateAction {
            // The first matching type wins. Any command type not listed falls into the empty else
            // branch and is ignored.
            when {
                command is DialResponse ->
                    currentState.onDialAckReceived(this, command, e)
                command is AcceptRequest ->
                    currentState.accept(this)
                command is AcceptResponse ->
                    currentState.onAcceptAckReceived(this, command, e)
                command is AcceptPushCommand ->
                    currentState.onAcceptReceived(this, command)
                command is OtherDeviceAcceptedPushCommand ->
                    currentState.onOtherDeviceAccepted(this)
                command is BaseEndResponse ->
                    currentState.onEndAckReceived(this, command, e)
                command is BaseEndPushCommand ->
                    currentState.onEndReceived(this, command)
                command is SignalingPushCommand -> {
                    when (command) {
                        // Without a peer connection id and SDP the state handles the offer itself
                        is OfferPushCommand -> {
                            // If the peer connection id or the SDP is null, the chain yields null
                            // and the elvis branch passes the offer to the current state instead.
                            command.peerConnectionId?.let { id ->
                                command.sdp?.let {
                                    uncompress(it) {
                                        directCall.setRemoteDescription(SessionDescription.Type.OFFER, it, id)
                                    }
                                }
                            } ?: currentState.onOfferReceived(this, command)
                        }
                        is AnswerPushCommand -> {
                            // This follows the same fallback as the offer: a missing id or SDP
                            // sends the answer to onAnswerReceived on the current state.
                            command.peerConnectionId?.let { id ->
                                command.sdp?.let {
                                    uncompress(it) {
                                        directCall.setRemoteDescription(SessionDescription.Type.ANSWER, it, id)
                                    }
                                }
                            } ?: currentState.onAnswerReceived(this, command)
                        }
                        is CandidatePushCommand -> {
                            // A push with no candidate is dropped. The peerConnectionId is passed
                            // on as it is, even when it is null.
                            command.candidate?.let { candidate ->
                                directCall.addRemoteIceCandidate(IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp), command.peerConnectionId)
                            }
                        }
                        is RemoveCandidatesPushCommand -> {
                            command.candidates?.run {
                                // An empty candidate list makes no removeRemoteIceCandidates call.
                                if (isNotEmpty()) {
                                    directCall.removeRemoteIceCandidates(map { candidate ->
                                        IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp)
                                    }.toTypedArray(), command.peerConnectionId)
                                }
                            }
                        }
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * The call is queued and returns before the state acts, so the caller cannot see the resulting
     * state right away.
     */
    fun accept() {
        runOnSingleThreadExecutor {
            doStateAction {
                currentState.accept(this)
            }
        }
    }

    fun end() {
        runOnSingleThreadExecutor {
            doStateAction {
                currentState.end(this)
            }
        }
    }

    fun unknownEnd() {
        runOnSingleThreadExecutor {
            doStateAction {
                currentState.unknownEnd(this)
            }
        }
    }

    /**
     * Peer connection callbacks go through the same queue as API calls, so they are handled in the
     * order they arrive, after any actions already queued.
     */
    fun onPeerConnectionConnected() {
        runOnSingleThreadExecutor {
            doStateAction {
                currentState.onPeerConnectionConnected(this)
            }
        }
    }

    fun onPeerConnectionReconnecting() {
        runOnSingleThreadExecutor {
            doStateAction {
                currentState.onPeerConnectionReconnecting(this)
            }
        }
    }

    fun onPeerConnectionClosed() {
        runOnSingleThreadExecutor {
            doStateAction {
                currentState.onPeerConnectionClosed(this)
            }
        }
    }

    /**
     * This locks on the manager itself. Because JVM monitors are reentrant, a state method that
     * calls back into the manager on the same thread does not deadlock.
     */
    @Synchronized
    private fun doStateAction(runnable: Runnable) = runnable.run()

    private fun runOnSingleThreadExecutor(runnable: Runnable) {
        // Once the executor has been shut down, the action is dropped without running or raising
        // an error.
        if (!singleThreadExecutor.isShutdown) {
            singleThreadExecutor.execute(runnable)
        }
    }

    /**
     * The tag only marks caller or callee in log lines.
     */
    private fun tag(): String {
        return when {
            directCall.amICallee -> "[DirectCallStateManager][Callee]"
            else -> "[DirectCallStateManager][Caller]"
        }
    }
}
