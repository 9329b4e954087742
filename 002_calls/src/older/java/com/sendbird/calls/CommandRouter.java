/*
 * Sends requests over the websocket or the HTTP API and passes every incoming command to its
 * receiver. Outgoing call requests go over the websocket when it is connected and API-only mode is
 * off, otherwise over HTTP while a websocket connect is started. Responses, pushes and websocket
 * commands all pass through handleReceivedCommand, where sequenced commands are ordered per
 * identifier before route sends them on. route hands pushes and internal commands to the event
 * receiver and matches responses to their handlers; each handoff runs on one worker thread. The
 * three clients must be set with their setters before send or setSessionToken is called.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class CommandRouter implements CommandSender {
    private ApiClient mApiClient;
    private WebSocketClient mWebSocketClient;
    private EventReceiver mEventReceiver;
    /**
     * One worker thread runs tasks in the order they are submitted, so callbacks and events are
     * never delivered at the same time.
     */
    private ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * One SequenceManager per sequence identifier, created the first time that identifier is seen.
     */
    @NonNull private Map<String, SequenceManager> mSequenceManagerMap;
    /**
     * Pending acks keyed by request id, added in send and removed either when the response arrives
     * or when the timer fires.
     */
    @NonNull private Map<String, AckHandler> mAckMap;

    CommandRouter() {
        mSequenceManagerMap = new ConcurrentHashMap<>();
        mAckMap = new ConcurrentHashMap<>();
    }

    void setApiClient(@NonNull ApiClient apiClient) {
        mApiClient = apiClient;
    }

    void setWebSocketClient(@NonNull WebSocketClient webSocketClient) {
        mWebSocketClient = webSocketClient;
        // The listener must be attached here, otherwise websocket opens and incoming commands
        // would never reach route.
        mWebSocketClient.setWebSocketEventListener(mWebSocketEventListener);
    }

    void setEventReceiver(@NonNull EventReceiver eventReceiver) {
        mEventReceiver = eventReceiver;
    }

    @Override
    public void send(Request request, ResponseHandler handler) {
        if (request instanceof CallRequest) {
            CallRequest callRequest = (CallRequest) request;
            String requestId = callRequest.getRequestId();

            if (requestId != null && handler != null) {
                // The ack entry is added before sending, so a response that comes back at once
                // still finds its handler.
                mAckMap.put(requestId, new AckHandler(requestId, handler));
            }

            if (mWebSocketClient.getConnectionState() == WebSocketClient.ConnectionState.CONNECTED && !mIsApiOnlyMode) {
                mWebSocketClient.send(callRequest, (Command command, SendBirdException e) -> {
                    handleReceivedCommand(command, e, handler);
                });
            } else {
                // Under HTTP fallback a connect is started unless one is already under way, so
                // later requests can use the websocket.
                if (!mWebSocketClient.isConnectingOrConnected()) {
                    mWebSocketClient.connect();
                }

                mApiClient.send(request, (Command command, SendBirdException e) -> {
                    handleReceivedCommand(command, e, handler);
                });
            }
        } else if (request instanceof ApiRequest) {
            mApiClient.send(request, (Command command, SendBirdException e) -> {
                handleReceivedCommand(command, e, handler);
            });
        }
    }

    @Override
    public void setSessionToken(String sessionToken) {
        Logger.d("[CommandRouter] setSessionToken()");
        mApiClient.setSessionToken(sessionToken);
        mWebSocketClient.setSessionToken(sessionToken);
    }

    @Override
    public void destroy() {
        Logger.d("[CommandRouter] destroy()");
        mWebSocketClient.disconnect();
        // A null token clears the session on both clients after the socket is closed.
        setSessionToken(null);
    }

    @Override
    public void onPushMessageReceived(Command command) {
        // Only FCM pushes are handled; other commands passed here are ignored.
        if (!(command instanceof FcmPushCommand)) return;

        handleReceivedCommand(command, /*e*/null, /*handler*/null);
    }

    @Override
    public void retrieveCommands(List<String> callIds) {
        Logger.d("[CommandRouter] retrieveCommands(callIds: " + callIds + ")");
        CommandListRequest request = new CommandListRequest(callIds);

        send(request, (Command command, SendBirdException e) -> {
            if (command instanceof CommandListResponse) {
                List<CommandList> commandLists = ((CommandListResponse) command).getCommandLists();

                for (CommandList commandList : commandLists) {
                    // Lists where this user is the caller on another client are skipped entirely.
                    if (commandList.getUserRole() == DirectCallUserRole.CALLER &&
                            !TextUtils.equals(getClientId(), commandList.getCallerClientId())) {
                        continue;
                    }

                    // Where this user is the callee and another device answered, that device's
                    // accept or decline is reported here as a push.
                    if (commandList.getUserRole() == DirectCallUserRole.CALLEE &&
                            !TextUtils.equals(getClientId(), commandList.getCalleeClientId())) {
                        AcceptResponse acceptResponse = commandList.getAcceptAck();

                        if (acceptResponse != null) {
                            // After an accept on another device, the list's commands and snapshot
                            // are not replayed.
                            handleReceivedCommand(new OtherDeviceAcceptedPushCommand(acceptResponse.getCallId()), /*e*/null, /*handler*/null);

                            continue;
                        }

                        DeclineResponse declineResponse = commandList.getDeclineAck();

                        if (declineResponse != null) {
                            // A decline is routed directly, and the loop then still replays the
                            // list's commands and snapshot.
                            route(new OtherDeviceDeclinedPushCommand(declineResponse), /*e*/null, /*handler*/null);
                        }
                    }

                    String callId = commandList.getCallId();
                    DirectCallSnapshot snapshot = commandList.getSnapshot();
                    List<Command> commands = commandList.getCommands();

                    for (Command c : commands) {
                        handleReceivedCommand(c, /*e*/null, /*handler*/null);
                    }

                    // The snapshot is routed after the list's commands, so it comes last among
                    // this list's items.
                    route(new DirectCallSnapshotCommand(callId, snapshot), /*e*/null, /*handler*/null);
                }
            }
        });
    }

    void handleReceivedCommand(Command command, SendBirdException e, ResponseHandler handler) {
        if (command instanceof Sequential) {
            String identifier = ((Sequential) command).getIdentifier();
            SequenceManager sequenceManager;

            // The lock makes the check and the insert one step, so two threads cannot create two
            // managers for the same identifier.
            synchronized (mSequenceManagerMap) {
                if (mSequenceManagerMap.containsKey(identifier)) {
                    sequenceManager = mSequenceManagerMap.get(identifier);
                } else {
                    sequenceManager = new SequenceManager();
                    // Commands leave the manager through this listener and go on to route.
                    sequenceManager.setListener((Sequential sequential) -> route((Command) sequential, /*e*/null, /*handler*/null));
                    mSequenceManagerMap.put(identifier, sequenceManager);
                }
            }

            if (sequenceManager != null) {
                sequenceManager.insert((Sequential) command);
            }
        } else {
            // A null command, as sent by an ack timeout, is not Sequential and comes here,
            // reaching the handler with only the error.
            route(command, e, handler);
        }
    }

    private void route(Command command, SendBirdException e, ResponseHandler handler) {
        Logger.d("[CommandRouter] route(command: " + command + ", e: " + e + ", handler: " + handler + ")");

        if (command instanceof PushCommand) {
            runOnSingleThreadPool(() -> mEventReceiver.onPushCommandReceived((PushCommand) command));
            return;
        } else if (command instanceof InternalCommand) {
            runOnSingleThreadPool(() -> mEventReceiver.dispatchInternalCommand((InternalCommand) command));
            return;
        } else if (command instanceof Response) {
            if (command instanceof ErrorResponse) {
                ErrorResponse er = (ErrorResponse) command;
                // An error response becomes an exception built from its code and message, and the
                // response is still passed along as the command.
                e = SendBirdException.getSendBirdExceptionWithMessage(er.getCode(), er.getMessage());
            }

            if (command instanceof WebSocketResponse) {
                String requestId = ((WebSocketResponse) command).getRequestId();

                if (!TextUtils.isEmpty(requestId)) {
                    // Removing the entry lets only one of the response and the timeout take it;
                    // the timer is cancelled once the response has claimed it.
                    AckHandler ackHandler = mAckMap.remove(requestId);

                    if (ackHandler != null) {
                        ackHandler.cancelAckTimer();
                        handler = ackHandler.mResponseHandler;
                    }
                }
            }
        }

        ResponseHandler finalHandler = handler;
        SendBirdException finalE = e;

        runOnSingleThreadPool(() -> {
            if (finalHandler != null) {
                finalHandler.onResponse(command, finalE);
            }
        });
    }


    private String getClientId() {
        if (mApiClient != null) {
            return mApiClient.getClientId();
        } else if (mWebSocketClient != null) {
            return mWebSocketClient.getClientId();
        } else {
            return "";
        }
    }

    private WebSocketClient.WebSocketEventListener mWebSocketEventListener = new WebSocketClient.WebSocketEventListener() {
        @Override
        public void onOpened() {
            if (mTestWebSocketOpenListener != null) {
                mTestWebSocketOpenListener.onOpened();
            }

            route(new WebSocketConnectedCommand(), /*e*/null, /*handler*/null);
        }

        @Override
        public void onClosed() {
        }

        @Override
        public void onCommandReceived(Command command) {
            handleReceivedCommand(command, /*e*/null, /*handler*/null);
        }
    };

    private void runOnSingleThreadPool(Runnable runnable) {
        // Once the executor is shut down, work is dropped without an error.
        if (mSingleThreadExecutor != null && !mSingleThreadExecutor.isShutdown()) {
            mSingleThreadExecutor.execute(runnable);
        }
    }

    private class AckHandler {
        /**
         * 60 * 1000 ms gives a one-minute wait for each ack.
         */
        private static final int ACK_TIMEOUT_IN_MILLIS = 60 * 1000;

        @NonNull String mRequestId;
        @NonNull ResponseHandler mResponseHandler;
        Timer mTimer;

        AckHandler(@NonNull String requestId, @NonNull ResponseHandler responseHandler) {
            // Each pending request gets its own Timer, which runs on its own background thread.
            mTimer = new Timer();
            mRequestId = requestId;
            mResponseHandler = responseHandler;
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling the timer inside its own task ends the timer's thread after this
                    // run.
                    mTimer.cancel();
                    mAckMap.remove(mRequestId);

                    // The timeout sends a null command with error 1800203 to the same handler the
                    // response would have used.
                    handleReceivedCommand(/*command*/null,
                            SendBirdException.getSendBirdExceptionWithMessage(1800203, "Ack Timeout. requestId: " + requestId),
                            mResponseHandler);
                }
            }, ACK_TIMEOUT_IN_MILLIS);
        }

        void cancelAckTimer() {
            mTimer.cancel();
        }
    }

    interface WebSocketOpenListener {
        void onOpened();
    }

    /**
     * When true, send uses HTTP for call requests even while the websocket is connected.
     */
    private boolean mIsApiOnlyMode = false;
    private WebSocketOpenListener mTestWebSocketOpenListener;

    void connectWebSocket(WebSocketOpenListener listener) {
        mTestWebSocketOpenListener = listener;
        mWebSocketClient.connect();
    }

    void disconnectWebSocket() {
        mWebSocketClient.disconnect();
    }

    void setApiOnlyMode(boolean enable) {
        mIsApiOnlyMode = enable;
    }

    @NonNull
    EventReceiver getEventReceiver() {
        return mEventReceiver;
    }
}
