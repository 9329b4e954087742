/*
 * Keeps one WebSocket connection open through OkHttp and sends request commands over it as
 * newline-terminated text frames on a single-thread write executor. Replies are matched to
 * requests through a map of per-request ack timers keyed by request id. connect() needs a session
 * token set through setSessionToken first, and builds the socket URL from the host, application
 * id, token and client id. Incoming frames are parsed one at a time on a receive executor:
 * responses complete their pending handler, and push commands go to the event receiver. Unless
 * disconnect() was called, a close or failure of the current socket runs quit, a one-second pause
 * and a fresh connect.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sendbird.calls.shadow.okhttp3.OkHttpClient;
import com.sendbird.calls.shadow.okhttp3.Request;
import com.sendbird.calls.shadow.okhttp3.Response;
import com.sendbird.calls.shadow.okhttp3.WebSocket;
import com.sendbird.calls.shadow.okhttp3.WebSocketListener;
import com.sendbird.calls.shadow.okio.ByteString;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

class WebSocketClient implements Client {
    /**
     * Each pending request that expects an ack gets this long before its handler receives a
     * timeout error.
     */
    private static final int ACK_TIMEOUT_IN_MILLIS = 30000;    // 30 sec
    /**
     * Pause used by reconnect between quit and connect. It blocks the thread that delivered the
     * close or failure callback.
     */
    private static final long RECONNECTION_BACK_OFF_PERIOD = 1000;

    /**
     * Called from onOpen right after the state becomes CONNECTED, on OkHttp's listener thread.
     */
    interface WebSocketOpenListener {
        void onConnected();
    }

    /**
     * CLOSING is set only by onClosing, and quit always ends in CLOSED.
     */
    enum ConnectionState {
        CLOSED,
        CLOSING,
        CONNECTING,
        CONNECTED
    }

    /**
     * One instance per request that awaits a reply, each with its own Timer thread. It must be
     * removed from mAckMap by whoever completes it, because cancelAckTimer only stops the timer.
     */
    private class AckHandler {
        String mRequestId;
        ResponseHandler mResponseHandler;
        Timer mTimer;

        AckHandler(@NonNull final String requestId, @Nullable ResponseHandler handler) {
            mTimer = new Timer();
            mRequestId = requestId;
            mResponseHandler = handler;
            // On timeout the entry is removed so that a late reply finds no handler and is
            // dropped. For example, a reply at 31 seconds is ignored after the timeout error was
            // already delivered.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling lets this Timer's background thread end, since the task runs only
                    // once.
                    mTimer.cancel();
                    mAckMap.remove(mRequestId);
                    if (mResponseHandler != null) {
                        mResponseHandler.onResponse(
                              null,
                              SendBirdException.getSendBirdExceptionWithMessage(
                                    SendBirdError.ERR_NO_RESPONSE_DUE_TO_TIMEOUT,
                                    "Ack Timeout. requestId: " + requestId
                              )
                        );
                    }
                }
            }, ACK_TIMEOUT_IN_MILLIS);
        }

        void cancelAckTimer() {
            mTimer.cancel();
        }
    }

    private String mWebSocketHost;
    private String mClientId;
    private String mSessionToken;
    private EventReceiver mEventReceiver;
    private WebSocketOpenListener mWebSocketOpenListener;
    /**
     * Volatile because OkHttp listener threads write it while caller threads read it in send and
     * connect.
     */
    private volatile ConnectionState mConnectionState = ConnectionState.CLOSED;
    /**
     * Concurrent map because caller threads, Timer threads and the receive executor all add or
     * remove entries.
     */
    private Map<String, AckHandler> mAckMap;
    /**
     * A single thread keeps frames in send order. quit shuts it down and nulls it, and connect
     * creates a new one.
     */
    private ExecutorService mWriteExecutor;
    /**
     * Also runs the error callbacks that quit issues on disconnect, so they queue behind any
     * messages still being handled.
     */
    private ExecutorService mReceiveExecutor;
    private volatile boolean mExplicitDisconnect;    // Whether disconnect() is called
    private OkHttpClient mOkHttpClient;
    private WebSocket mWebSocket;
    private Request mRequest;

    /**
     * Only stores its inputs. No connection exists until setSessionToken and connect are called.
     */
    WebSocketClient(@NonNull EventReceiver eventReceiver, @NonNull String env, String clientId) {
        mWriteExecutor = Executors.newSingleThreadExecutor();
        mReceiveExecutor = Executors.newSingleThreadExecutor();
        mAckMap = new ConcurrentHashMap<>();
        mExplicitDisconnect = false;
        mEventReceiver = eventReceiver;
        mWebSocketHost = env;
        mClientId = clientId;
    }

    @Override
    public void send(@NonNull Command command, @Nullable final ResponseHandler handler) {
        // Only WebSocketRequest commands can be written. Any other command is reported to the
        // handler as an error and never sent.
        if (!(command instanceof WebSocketRequest)) {
            if (handler != null) {
                handler.onResponse(null, SendBirdException.getSendBirdException("WebSocketRequest"));
            }
            return;
        }
        final WebSocketRequest request = (WebSocketRequest) command;

        if (getConnectionState() == ConnectionState.CONNECTED) {
            // The ack handler is registered before the write is queued so that a fast reply
            // already finds it. Requests without a handler, or with no ack required, are
            // fire-and-forget.
            if (handler != null && request.isAckRequired()) {
                mAckMap.put(request.getRequestId(), new AckHandler(request.getRequestId(), handler));
            }

            // After quit the executor is null or shut down, so the frame is skipped, and a
            // registered handler then ends only by its 30-second timeout.
            if (mWriteExecutor != null && !mWriteExecutor.isShutdown()) {
                try {
                    mWriteExecutor.execute(() -> {
                        Logger.d("[WebSocketClient] Send message: " + request.getClass().getSimpleName() + " " + request.getPayload());
                        // The field is read once into a local because quit can null it
                        // concurrently.
                        WebSocket webSocket = mWebSocket;
                        if (webSocket != null) {
                            // Every payload gets a trailing newline before it goes out as a text
                            // frame.
                            webSocket.send(request.getPayload() + "\n");
                        }
                    });
                } catch (RejectedExecutionException e) {
                    // The executor was shut down between the check and execute. The pending ack is
                    // withdrawn and its handler gets a connection-lost error right away instead of
                    // waiting for the timeout.
                    AckHandler ackHandler = mAckMap.remove(request.getRequestId());
                    if (ackHandler != null) {
                        ackHandler.cancelAckTimer();
                    }
                    if (ackHandler != null && ackHandler.mResponseHandler != null) {
                        ackHandler.mResponseHandler.onResponse(null, SendBirdException.getSendBirdExceptionWithMessage(
                              SendBirdError.ERR_REQUEST_FAILED_DUE_TO_WEBSOCKET_CONNECTION_LOST, e.getMessage()));
                    }
                }
            }
        } else {
            // While not CONNECTED, including during CONNECTING, every request fails at once with a
            // connection-lost error.
            if (handler != null) {
                handler.onResponse(null, SendBirdException.getSendBirdExceptionWithMessage(
                      SendBirdError.ERR_REQUEST_FAILED_DUE_TO_WEBSOCKET_CONNECTION_LOST, "Connection closed."));
            }
        }
    }

    @Override
    public void setSessionToken(@NonNull String sessionToken) {
        mSessionToken = sessionToken;
    }

    /**
     * Synchronized with quit so that setup and teardown never interleave. It does nothing while
     * CONNECTED or CONNECTING, or when no session token is set.
     */
    synchronized void connect() {
        Logger.d("[WebSocketClient] connect(). currentState = " + getConnectionState());
        if (getConnectionState() == ConnectionState.CONNECTED || getConnectionState() == ConnectionState.CONNECTING) {
            return;
        }

        if (mSessionToken == null) {
            Logger.e("[WebSocketClient] connect(). mSessionToken is null.");
            return;
        }

        // Cleared so that close and failure callbacks of the new socket start automatic reconnects
        // again.
        mExplicitDisconnect = false;

        // With host H, app id A, token T and client id C, this yields
        // H/?sendbird_app_id=A&sbcall_session_token=T&sbcall_client_id=C.
        StringBuilder connectionBuilder = new StringBuilder(mWebSocketHost);
        connectionBuilder.append("/").append("?sendbird_app_id=").append(SendBirdCall.getApplicationId())
                         .append("&sbcall_session_token=").append(mSessionToken)
                         .append("&sbcall_client_id=").append(mClientId);

        mRequest = new Request.Builder()
              .header("User-Agent",
                      "calls-android/" + SendBirdCall.getSdkVersion())
              .header("Request-Sent-Timestamp", String.valueOf(System.currentTimeMillis()))
              .url(connectionBuilder.toString())
              .build();

        // The full URL carries the session token, so only the host is logged.
        Logger.d("[WebSocketClient] WS request: " + mWebSocketHost);

        // A read timeout of 0 disables OkHttp's read timeout, so an idle socket is not dropped for
        // silence.
        mOkHttpClient = new OkHttpClient.Builder()
              .readTimeout(0, TimeUnit.MILLISECONDS)
              .build();

        // Needed after quit, which leaves the write executor null.
        if (mWriteExecutor == null) {
            mWriteExecutor = Executors.newSingleThreadExecutor();
        }

        if (mOkHttpClient != null) {
            // The state stays CONNECTING until onOpen sets CONNECTED, so send rejects requests
            // until then.
            mConnectionState = ConnectionState.CONNECTING;
            mWebSocket = mOkHttpClient.newWebSocket(mRequest, mWebSocketListener);
            // The connect task is already queued. Shutting down the dispatcher's executor lets
            // that task run while its threads end once idle, because each connect builds a fresh
            // client.
            mOkHttpClient.dispatcher().executorService().shutdown();
        }
    }

    /**
     * The flag is set before quit so that quit waits for queued writes, skips cancel and fails
     * pending acks. Listener callbacks then see the flag and do not reconnect.
     */
    void disconnect() {
        mExplicitDisconnect = true;
        quit();
    }

    ConnectionState getConnectionState() {
        return mConnectionState;
    }

    /**
     * Shared by disconnect and reconnect. An explicit disconnect waits up to 10 seconds for queued
     * writes. The reconnect path does not wait and cancels the socket at once.
     */
    private synchronized void quit() {
        Logger.d("[WebSocketClient] quit() mExplicitDisconnect: " + mExplicitDisconnect);

        if (mWriteExecutor != null) {
            try {
                mWriteExecutor.shutdown();
                if (mExplicitDisconnect) {
                    mWriteExecutor.awaitTermination(10, TimeUnit.SECONDS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mWriteExecutor = null;
            }
        }

        if (!mExplicitDisconnect && mWebSocket != null) {
            mWebSocket.cancel();
        }

        try {
            if (mWebSocket != null) {
                // 1000 is the normal-closure status code. The result only reports whether a
                // graceful close was started and is used for logging.
                boolean isClosedGracefully = mWebSocket.close(1000, "");
                Logger.d("[WebSocketClient] isClosedGracefully: " + isClosedGracefully);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Nulling mWebSocket makes later callbacks from this socket fail isCurrentSocket, so they
        // are ignored.
        mConnectionState = ConnectionState.CLOSED;
        mWebSocket = null;
        mOkHttpClient = null;
        mRequest = null;

        // Pending requests are failed only on an explicit disconnect. On the reconnect path they
        // keep their timers and end by a later matching response or the timeout.
        if (mExplicitDisconnect) {
            // Response all outstanding command as error response.
            for (Map.Entry<String, AckHandler> entry : mAckMap.entrySet()) {
                AckHandler handler = entry.getValue();
                if (handler != null) {
                    handler.cancelAckTimer();
                }
                if (handler != null && handler.mResponseHandler != null) {
                    // The callbacks are posted to the receive executor so they run outside this
                    // lock and in order with messages already received.
                    mReceiveExecutor.execute(() -> handler.mResponseHandler.onResponse(
                          null,
                          SendBirdException.getSendBirdExceptionWithMessage(
                                SendBirdError.ERR_REQUEST_FAILED_DUE_TO_WEBSOCKET_CONNECTION_LOST,
                                "WebSocket connection was closed."
                          )
                    ));
                }
            }
            mAckMap.clear();
        }
    }

    /**
     * Synchronized so the comparison sees mWebSocket as last set by connect or quit under the same
     * lock.
     */
    private synchronized boolean isCurrentSocket(WebSocket webSocket) {
        return webSocket == mWebSocket;
    }

    /**
     * quit runs first so the state is CLOSED and the old socket is dropped. This way connect's
     * early return does not fire, and further callbacks from the old socket are ignored.
     */
    private void reconnect() {
        quit();
        try {
            Thread.sleep(RECONNECTION_BACK_OFF_PERIOD);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        connect();
    }

    /**
     * Runs on the receive executor, so messages are handled one at a time in arrival order.
     */
    private void onMessageReceived(String recvString) {
        Command command = CommandFactory.parseCallCommand(recvString);
        if (command == null) {
            Logger.e("[WebSocketClient] Failed to parse received text into Command.");
            return;
        }

        // Login pushes are discarded before the response and push checks.
        if (command instanceof LoginPushCommand) {
            return;
        }

        if (command instanceof WebSocketResponse) {
            Logger.d("[WebSocketClient] received response: " + command.getClass().getSimpleName());
            WebSocketResponse wsResponse = (WebSocketResponse) command;
            // Removing the entry by request id gives each request at most one reply. A response
            // with no entry, because it timed out or was never registered, is dropped.
            AckHandler ackResponse = mAckMap.remove(wsResponse.getRequestId());
            if (ackResponse != null) {
                ackResponse.cancelAckTimer();

                ResponseHandler responseHandler = ackResponse.mResponseHandler;
                if (responseHandler != null) {
                    // An error response reaches the handler together with an exception built from
                    // its own code and message. Any other response arrives with a null exception.
                    if (wsResponse instanceof ErrorResponse) {
                        ErrorResponse errorResponse = (ErrorResponse) wsResponse;
                        SendBirdException e =
                              SendBirdException.getSendBirdExceptionWithMessage(
                                    errorResponse.getCode(),
                                    errorResponse.getMessage()
                              );
                        responseHandler.onResponse(wsResponse, e);
                    } else {
                        responseHandler.onResponse(command, null);
                    }
                }
            }
        } else if (command instanceof WebSocketPushCommand) {
            Logger.d("[WebSocketClient] received event command: " + command.getClass().getSimpleName());
            WebSocketPushCommand pushCommand = (WebSocketPushCommand) command;
            // Push commands reach the event receiver on the receive executor thread.
            mEventReceiver.onWebSocketCommandReceived(pushCommand);
        }
    }

    /**
     * OkHttp invokes these callbacks on its own threads, not on the caller's thread.
     */
    private WebSocketListener mWebSocketListener = new WebSocketListener() {
        private StringBuffer mRecvBuffer = new StringBuffer();

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Logger.d("[WebSocketClient] onOpen().");
            mConnectionState = ConnectionState.CONNECTED;

            if (mWebSocketOpenListener != null) {
                mWebSocketOpenListener.onConnected();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            Logger.d("[WebSocketClient] onMessage(). Received text: " + text);

            // Parsing is handed off so the socket's reader thread is not blocked and messages keep
            // their order.
            mReceiveExecutor.execute(() -> onMessageReceived(text));
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // Binary frames are only logged and never parsed.
            Logger.d("[WebSocketClient] onMessage(). bytes = " + bytes);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            Logger.d("[WebSocketClient] onClosing(code: " + code + ", reason: " + reason + ")");
            // Ignores callbacks from a socket that has already been replaced or cleared by quit.
            if (!isCurrentSocket(webSocket)) {
                return;
            }
            mConnectionState = ConnectionState.CLOSING;

            // onClosing, onClosed and onFailure each start a reconnect for the current socket
            // unless disconnect() was called.
            if (!mExplicitDisconnect) {
                reconnect();
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Logger.d("[WebSocketClient] onClosed(code: " + code + ", reason: " + reason + ")");
            // When onClosing has already reconnected, mWebSocket points at the new socket, so
            // onClosed for the old one stops here and no second reconnect starts.
            if (!isCurrentSocket(webSocket)) {
                return;
            }
            if (!mExplicitDisconnect) {
                reconnect();
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // Throwable messages may be null, which string concatenation prints as null.
            Logger.d("[WebSocketClient] onFailure(t: " + t.getMessage() + ")");
            if (!isCurrentSocket(webSocket)) {
                return;
            }
            if (!mExplicitDisconnect) {
                reconnect();
            }
        }
    };

    /**
     * The listener is read in onOpen, so it must be set before the socket opens to hear about that
     * connection.
     */
    void setWebSocketOpenListener(WebSocketOpenListener listener) {
        mWebSocketOpenListener = listener;
    }
}
