/*
 * Sends outgoing requests and fans incoming commands out to an EventReceiver or to per-request
 * response handlers. Call requests use the WebSocket while it is connected and API-only mode is
 * off; otherwise they go through the ApiClient. Incoming commands come from socket messages, push
 * messages and fetched command lists, and all of them pass through handleReceivedCommand.
 * Sequential commands are buffered per identifier before routing. Events and handler callbacks run
 * on one executor, and pending call requests are held in mAckMap with a timeout. setApiClient and
 * setWebSocketClient must be called before send or setSessionToken, which use both clients without
 * null checks.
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

    private WebSocketClient mWebSocketClient;
    private ApiClient mApiClient;
    private EventReceiver mEventReceiver;

    /**
     * Holds one SequenceManager per Sequential identifier, created on first use in
     * handleReceivedCommand.
     */
    @NonNull private Map<String, SequenceManager> mSequenceManagerMap;
    private ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();  // Dispatches events and responses in order

    CommandRouter() {
        mSequenceManagerMap = new ConcurrentHashMap<>();
        mAckMap = new ConcurrentHashMap<>();
    }

    void setApiClient(@NonNull ApiClient apiClient) {
        mApiClient = apiClient;
    }

    void setWebSocketClient(@NonNull WebSocketClient webSocketClient) {
        mWebSocketClient = webSocketClient;
        // Socket events reach this router only after this registration.
        mWebSocketClient.setWebSocketEventListener(mWebSocketEventListener);
    }

    void setEventReceiver(@NonNull EventReceiver eventReceiver) {
        mEventReceiver = eventReceiver;
    }

    @Override
    public void send(Request request, ResponseHandler handler) {
        // CallRequests may use either transport, ApiRequests always use the API, and any other
        // request type is neither sent nor answered.
        if (request instanceof CallRequest) {
            CallRequest callRequest = (CallRequest) request;
            String requestId = callRequest.getRequestId();
            // The ack entry is stored before sending so that a fast socket response already finds
            // it. Without a requestId or a handler, no timeout is tracked.
            if (requestId != null && handler != null) {
                mAckMap.put(requestId, new AckHandler(requestId, handler));
            }

            if (mWebSocketClient.getConnectionState() == WebSocketClient.ConnectionState.CONNECTED && !mIsApiOnlyMode) {
                mWebSocketClient.send(callRequest, (response, e) -> handleReceivedCommand(response, e, handler));
            } else {
                // The current request still goes over the API. Connecting here lets later call
                // requests use the socket once it opens.
                if (!mWebSocketClient.isConnectingOrConnected()) {
                    mWebSocketClient.connect();
                }
                mApiClient.send(request, (response, e) -> handleReceivedCommand(response, e, handler));
            }
        } else if (request instanceof ApiRequest) {
            mApiClient.send(request, (response, e) -> handleReceivedCommand(response, e, handler));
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
        // Clearing the token on both clients follows the disconnect.
        mWebSocketClient.disconnect();
        setSessionToken(null);
    }

    @Override
    public void onFcmPushMessageReceived(Command command) {
        // Only FcmPushCommands are accepted. Going through handleReceivedCommand lets sequential
        // push commands be ordered with socket ones.
        if (!(command instanceof FcmPushCommand)) return;
        handleReceivedCommand(command, null, null);
    }

    @Override
    public void retrieveCommands(List<String> callIds) {
        Logger.d("[CommandRouter] retrieveCommands(callIds: " + callIds + ")");
        CommandListRequest request = new CommandListRequest(callIds);
        // Nothing is done when the response is not a CommandListResponse, including error
        // responses.
        send(request, (response, e) -> {
            if (response instanceof CommandListResponse) {
                CommandListResponse commandListResponse = (CommandListResponse) response;
                List<CommandList> commandLists = commandListResponse.getCommandLists();
                for (CommandList commandList : commandLists) {
                    // For example, with role CALLER, own client id A and caller client id B, this
                    // device did not place the call, so the whole list is skipped.
                    if (commandList.getUserRole() == DirectCallUserRole.CALLER &&
                            !TextUtils.equals(getClientId(), commandList.getCallerClientId())) {
                        continue;
                    }
                    // When the callee answered on another device, an accept ack ends processing of
                    // that list with an OtherDeviceAccepted command. A decline ack is routed
                    // directly, and its commands and snapshot are still replayed.
                    if (commandList.getUserRole() == DirectCallUserRole.CALLEE &&
                            !TextUtils.equals(getClientId(), commandList.getCalleeClientId())) {
                        AcceptResponse acceptResponse = commandList.getAcceptAck();
                        if (acceptResponse != null) {
                            handleReceivedCommand(new OtherDeviceAcceptedPushCommand(acceptResponse.getCallId()), null, null);
                            continue;
                        }

                        DeclineResponse declineResponse = commandList.getDeclineAck();
                        if (declineResponse != null) {
                            route(new OtherDeviceDeclinedPushCommand(declineResponse), null, null);
                        }
                    }

                    String callId = commandList.getCallId();
                    DirectCallSnapshot snapshot = commandList.getSnapshot();
                    for (Command command : commandList.getCommands()) {
                        handleReceivedCommand(command, null, null);
                    }
                    // The snapshot is routed after all of this list's commands have been handed to
                    // handleReceivedCommand.
                    route(new DirectCallSnapshotCommand(callId, snapshot), null, null);
                }
            }
        });
    }

    /**
     * Sequential commands lose e and handler here, because their SequenceManager later routes them
     * with nulls. A null command, as sent by the ack timeout, fails every instanceof test and is
     * routed with its exception.
     */
    void handleReceivedCommand(Command command, SendBirdException e, ResponseHandler handler) {
        if (command instanceof Sequential) {  // sequential
            String identifier = ((Sequential) command).getIdentifier();
            SequenceManager sequenceManager;
            // Locking makes check-then-create atomic, so concurrent commands with the same
            // identifier share one SequenceManager.
            synchronized (mSequenceManagerMap) {
                if (mSequenceManagerMap.containsKey(identifier)) {
                    sequenceManager = mSequenceManagerMap.get(identifier);
                } else {
                    sequenceManager = new SequenceManager();
                    sequenceManager.setListener(sequential -> route((Command) sequential, null, null));
                    mSequenceManagerMap.put(identifier, sequenceManager);
                }
            }
            if (sequenceManager != null) {
                sequenceManager.insert(((Sequential) command));
            }
        } else {  // non-sequential
            route(command, e, handler);
        }
    }

    /**
     * Push and internal commands go to the EventReceiver and never reach a handler. ErrorResponses
     * become a SendBirdException that replaces any incoming e. A WebSocketResponse whose requestId
     * matches an ack entry consumes that entry, stops its timeout and supplies the handler.
     */
    private void route(Command command, SendBirdException e, ResponseHandler handler) {
        Logger.d("[CommandRouter] route(command: " + command + ", e: " + e + ", handler: " + handler + ")");
        // Push is tested before Response, so a command matching both is treated as a push.
        if (command instanceof PushCommand) {  // push
            runOnSingleThreadPool(() -> mEventReceiver.onPushCommandReceived((PushCommand) command));
            return;
        } else if (command instanceof InternalCommand) {  // inter call command
            runOnSingleThreadPool(() -> mEventReceiver.dispatchInternalCommand((InternalCommand) command));
            return;
        } else if (command instanceof Response) {  // response
            if (command instanceof ErrorResponse) {
                ErrorResponse er = (ErrorResponse) command;
                e = SendBirdException.getSendBirdExceptionWithMessage(er.getCode(), er.getMessage());
            }
            if (command instanceof WebSocketResponse) {
                String requestId = ((WebSocketResponse) command).getRequestId();
                if (!TextUtils.isEmpty(requestId)) {
                    AckHandler ackHandler = mAckMap.remove(requestId);
                    if (ackHandler != null) {
                        ackHandler.cancelAckTimer();
                        handler = ackHandler.mResponseHandler;
                    }
                }
            }
        }
        // e and handler are reassigned above, so final copies are needed for the lambda.
        final ResponseHandler finalHandler = handler;
        final SendBirdException finalE = e;
        runOnSingleThreadPool(() -> {
            if (finalHandler != null) {
                finalHandler.onResponse(command, finalE);
            }
        });
    }

    /**
     * Uses the ApiClient's id first, then the socket's, and an empty string when neither client is
     * set.
     */
    private String getClientId() {
        if (mApiClient != null) {
            return mApiClient.getClientId();
        }
        if (mWebSocketClient != null) {
            return mWebSocketClient.getClientId();
        }
        return "";
    }

    private WebSocketClient.WebSocketEventListener mWebSocketEventListener = new WebSocketClient.WebSocketEventListener() {
        @Override
        public void onOpened() {
            if (mTestWebSocketOpenListener != null) {
                mTestWebSocketOpenListener.onOpened();
            }
            route(new WebSocketConnectedCommand(), null, null);
        }

        @Override
        public void onClosed() {
        }

        @Override
        public void onCommandReceived(Command command) {
            // No handler is passed, so socket responses reach a caller only through mAckMap.
            handleReceivedCommand(command, null, null);
        }
    };

    /**
     * Work submitted after the executor is shut down is dropped instead of raising
     * RejectedExecutionException.
     */
    private void runOnSingleThreadPool(Runnable runnable) {
        if (mSingleThreadExecutor != null && !mSingleThreadExecutor.isShutdown()) {
            mSingleThreadExecutor.execute(runnable);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Ack timeout
    //////////////////////////////////////////////////////////////////////////////////////////////
    @NonNull private Map<String, AckHandler> mAckMap;

    /**
     * Gives each pending call request its own Timer. If no matching response cancels it within
     * ACK_TIMEOUT_IN_MILLIS, it sends a null command with error 1800203 to the handler through
     * handleReceivedCommand.
     */
    private class AckHandler {
        private static final int ACK_TIMEOUT_IN_MILLIS = 60 * 1000;  // 60 sec
        @NonNull String mRequestId;
        @NonNull ResponseHandler mResponseHandler;
        Timer mTimer;

        AckHandler(@NonNull String requestId, @NonNull ResponseHandler responseHandler) {
            mTimer = new Timer();
            mRequestId = requestId;
            mResponseHandler = responseHandler;
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The task runs once, so cancelling here ends the Timer's thread.
                    mTimer.cancel();
                    // Removing the entry stops a later response from finding this handler in
                    // route.
                    mAckMap.remove(mRequestId);
                    handleReceivedCommand(null, SendBirdException.getSendBirdExceptionWithMessage(1800203, "Ack Timeout. requestId: " + requestId), mResponseHandler);
                }
            }, ACK_TIMEOUT_IN_MILLIS);
        }

        void cancelAckTimer() {
            mTimer.cancel();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Test
    //////////////////////////////////////////////////////////////////////////////////////////////
    private boolean mIsApiOnlyMode = false;
    /**
     * Called from onOpened before the connected command is routed.
     */
    private WebSocketOpenListener mTestWebSocketOpenListener;

    interface WebSocketOpenListener {
        void onOpened();
    }

    void connectWebSocket(WebSocketOpenListener listener) {
        mTestWebSocketOpenListener = listener;
        mWebSocketClient.connect();
    }

    void disconnectWebSocket() {
        mWebSocketClient.disconnect();
    }

    /**
     * When enabled, send uses the API for call requests even while the socket is connected.
     */
    void setApiOnlyMode(boolean enable) {
        mIsApiOnlyMode = enable;
    }

    @NonNull
    EventReceiver getEventReceiver() {
        return mEventReceiver;
    }
}
