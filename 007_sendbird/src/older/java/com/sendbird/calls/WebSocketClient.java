/*
 * Keeps one OkHttp WebSocket to a configured host, tracks its connection state, writes outgoing
 * requests and turns incoming text frames into Commands for a WebSocketEventListener. Callers run
 * init and setSessionToken before connect, which builds the URL from those values and opens the
 * socket. Writes and received text each go through a single-thread executor, keeping each
 * direction in order and off OkHttp's threads. When the socket closes or fails without disconnect,
 * a callback tears it down and reconnects after one second; disconnect waits for queued writes,
 * closes and reports onClosed.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

import com.sendbird.calls.shadow.okhttp3.OkHttpClient;
import com.sendbird.calls.shadow.okhttp3.WebSocket;
import com.sendbird.calls.shadow.okhttp3.WebSocketListener;
import com.sendbird.calls.shadow.okio.ByteString;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

class WebSocketClient {
    /**
     * Pause in milliseconds between tearing down a dropped socket and the next connect; a failure
     * at time T gives a new attempt at about T + 1000 ms.
     */
    private static final long RECONNECTION_BACK_OFF_PERIOD = 1000L;

    /**
     * CLOSED at start and after quit, CONNECTING from connect until onOpen, CONNECTED after
     * onOpen, CLOSING when the server begins a close.
     */
    enum ConnectionState {
        CLOSED,
        CLOSING,
        CONNECTING,
        CONNECTED,
    }

    private OkHttpClient mOkHttpClient;
    private com.sendbird.calls.shadow.okhttp3.Request mRequest;
    private WebSocket mWebSocket;
    private String mWebSocketHost;
    /**
     * volatile because OkHttp callback threads, connect and quit write it while any caller thread,
     * for example in send, reads it.
     */
    private volatile ConnectionState mConnectionState;
    private String mClientId;
    /**
     * Single-threaded so frames go out in submission order; quit shuts it down and nulls it, and
     * connect creates a new one.
     */
    private ExecutorService mWriteExecutor;
    /**
     * Single-threaded so commands reach the listener in arrival order; nothing in this class shuts
     * it down.
     */
    private ExecutorService mReceiveExecutor;
    /**
     * Set by disconnect and cleared by the next connect; close and failure callbacks reconnect
     * only while it is false, and quit uses it to choose a waiting graceful teardown or an
     * immediate one.
     */
    private volatile boolean mExplicitDisconnect;
    private String mSessionToken;
    private WebSocketEventListener mWebSocketEventListener;

    WebSocketClient() {
        mConnectionState = ConnectionState.CLOSED;
        mWriteExecutor = Executors.newSingleThreadExecutor();
        mReceiveExecutor = Executors.newSingleThreadExecutor();
        mExplicitDisconnect = false;
    }

    void init(@NonNull String webSocketHost, String clientId) {
        mWebSocketHost = webSocketHost;
        mClientId = clientId;
    }

    boolean isConnectingOrConnected() {
        return mConnectionState == ConnectionState.CONNECTING || mConnectionState == ConnectionState.CONNECTED;
    }

    String getClientId() {
        return mClientId;
    }

    void setWebSocketEventListener(WebSocketEventListener l) {
        mWebSocketEventListener = l;
    }

    /**
     * Requests are accepted only in CONNECTED; in any other state, for example CONNECTING, the
     * handler at once gets an ErrorResponse with code 1800204 and "Connection closed." instead of
     * the request being queued.
     */
    void send(WebSocketRequest request, ResponseHandler handler) {
        if (getConnectionState() == ConnectionState.CONNECTED) {
            if (mWriteExecutor != null && !mWriteExecutor.isShutdown()) {
                try {
                    mWriteExecutor.execute(() -> {
                        Logger.d("[WebSocketClient] Send message: " + request.getClass().getSimpleName() + " " + request.getPayload());
                        // The socket is read when the task runs, not when it was queued, because
                        // quit or a reconnect may have replaced or cleared it meanwhile; with no
                        // socket the frame is dropped.
                        WebSocket webSocket = mWebSocket;
                        if (webSocket != null) {
                            webSocket.send(request.getPayload() + "\n");
                        }
                    });
                } catch (RejectedExecutionException e) {
                    if (handler != null) {
                        final int code = 1800204;
                        final String message = e.getMessage();
                        handler.onResponse(new ErrorResponse(request.getRequestId(), code, message), SendBirdException.getSendBirdExceptionWithMessage(code, message));
                    }
                }
            }
        } else {
            if (handler != null) {
                final int code = 1800204;
                final String message = "Connection closed.";
                handler.onResponse(new ErrorResponse(request.getRequestId(), code, message), SendBirdException.getSendBirdExceptionWithMessage(code, message));
            }
        }
    }

    void setSessionToken(String sessionToken) {
        mSessionToken = sessionToken;
    }

    /**
     * Synchronized with quit and isCurrentSocket so socket, request and executor fields are not
     * swapped during a teardown. A call while CONNECTING or CONNECTED does nothing, and a null
     * token only logs an error.
     */
    synchronized void connect() {
        Logger.d("[WebSocketClient] connect(). currentState = " + getConnectionState());

        if (getConnectionState() != ConnectionState.CONNECTED && getConnectionState() != ConnectionState.CONNECTING) {
            if (mSessionToken == null) {
                Logger.e("[WebSocketClient] connect(). mSessionToken is null.");
                return;
            }

            // Cleared so that drops of the new socket trigger reconnects again after an earlier
            // disconnect.
            mExplicitDisconnect = false;
            // With host H and token T the URL becomes H/?sendbird_app_id=<app
            // id>&sbcall_session_token=T&sbcall_client_id=<client id>.
            StringBuilder builder = new StringBuilder(mWebSocketHost);
            builder.append("/?sendbird_app_id=");
            builder.append(SendBirdCall.getApplicationId());
            builder.append("&sbcall_session_token=");
            builder.append(mSessionToken);

            builder.append("&sbcall_client_id=");
            builder.append(mClientId);

            mRequest = new com.sendbird.calls.shadow.okhttp3.Request.Builder()
                    .header("User-Agent", "calls-android/" + SendBirdCall.getSdkVersion())
                    .header("Request-Sent-Timestamp", String.valueOf(System.currentTimeMillis()))
                    .url(builder.toString())
                    .build();
            // The full URL carries the session token, so only the host is logged.
            Logger.d("[WebSocketClient] WS request: " + mWebSocketHost);

            // A read timeout of 0 disables it, so a socket that receives nothing for a long time
            // is not closed by the client.
            mOkHttpClient = new OkHttpClient.Builder()
                    .readTimeout(0, TimeUnit.MILLISECONDS)
                    .build();

            // quit nulls the write executor, so a reconnect needs a new one before send can queue
            // frames again.
            if (mWriteExecutor == null) {
                mWriteExecutor = Executors.newSingleThreadExecutor();
            }

            if (mOkHttpClient != null) {
                // State becomes CONNECTING before the socket is created, so a second connect call
                // sees it and returns.
                mConnectionState = ConnectionState.CONNECTING;
                mWebSocket = mOkHttpClient.newWebSocket(mRequest, mWebSocketListener);
                // ExecutorService.shutdown refuses new tasks but lets tasks already submitted,
                // such as the handshake started by newWebSocket, run to completion.
                mOkHttpClient.dispatcher().executorService().shutdown();
            }
        }
    }

    /**
     * The flag must be set before quit: it makes quit wait for queued writes and report onClosed,
     * and stops the socket callbacks from reconnecting.
     */
    void disconnect() {
        mExplicitDisconnect = true;
        quit();
    }

    ConnectionState getConnectionState() {
        return mConnectionState;
    }

    private void dispatchCommand(@NonNull Command command) {
        Logger.d("[WebSocketClient] dispatchCommand(command: " + command.getClass().getSimpleName() + ")");

        if (mWebSocketEventListener != null) {
            mWebSocketEventListener.onCommandReceived(command);
        }
    }

    /**
     * Shared teardown for disconnect and reconnect. An explicit disconnect waits up to 10 seconds
     * for queued writes and then starts a normal close with code 1000; otherwise the socket is
     * cancelled at once before the close call. Either way mWebSocket becomes null, so later
     * callbacks from the old socket fail isCurrentSocket and are ignored.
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
                boolean isClosedGracefully = mWebSocket.close(1000, "");
                Logger.d("[WebSocketClient] isClosedGracefully: " + isClosedGracefully);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mConnectionState = ConnectionState.CLOSED;
        mWebSocket = null;
        mOkHttpClient = null;
        mRequest = null;

        // Only a requested disconnect is reported, so the listener sees no close between reconnect
        // attempts.
        if (mExplicitDisconnect) {
            if (mWebSocketEventListener != null) {
                mWebSocketEventListener.onClosed();
            }
        }
    }

    /**
     * Callbacks pass the socket they belong to; this comparison filters out events from a socket
     * already replaced or torn down.
     */
    private synchronized boolean isCurrentSocket(WebSocket webSocket) {
        return webSocket == mWebSocket;
    }

    /**
     * Runs on the OkHttp callback thread and blocks it for the back-off. Because quit clears
     * mWebSocket first, an onClosed that follows onClosing for the same socket is ignored, so one
     * drop leads to one reconnect.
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
     * Runs on the receive executor. Text that does not parse is logged and dropped, and
     * LoginPushCommand is consumed here, so neither reaches the listener.
     */
    private void onMessageReceived(String text) {
        Command command = CommandFactory.parseCallCommand(text);
        if (command == null) {
            Logger.e("[WebSocketClient] Failed to parse received text into Command.");
            return;
        }

        if (command instanceof LoginPushCommand) {
            return;
        }

        dispatchCommand(command);
    }

    interface WebSocketEventListener {
        void onOpened();
        void onClosed();
        void onCommandReceived(Command command);
    }

    /**
     * OkHttp calls these methods on its own threads; the close and failure callbacks check
     * isCurrentSocket and reconnect unless disconnect was requested.
     */
    private WebSocketListener mWebSocketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, com.sendbird.calls.shadow.okhttp3.Response response) {
            Logger.d("[WebSocketClient] onOpen().");

            // This is the only place the state becomes CONNECTED, which send requires.
            mConnectionState = ConnectionState.CONNECTED;

            if (mWebSocketEventListener != null) {
                mWebSocketEventListener.onOpened();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            Logger.d("[WebSocketClient][" + mClientId + "] onMessage(). Received text: \n" + text);

            // Parsing and listener work move to the receive executor so they do not block OkHttp's
            // reader, and its single thread keeps the order.
            mReceiveExecutor.execute(() -> onMessageReceived(text));
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // Binary frames are only logged and never dispatched.
            Logger.d("[WebSocketClient] onMessage(). bytes = " + bytes);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            Logger.d("[WebSocketClient] onClosing(code: " + code + ", reason: " + reason + ")");
            if (!isCurrentSocket(webSocket)) {
                return;
            }

            // Marks a server-started close; the reconnect here tears the socket down without
            // waiting for onClosed.
            mConnectionState = ConnectionState.CLOSING;
            if (!mExplicitDisconnect) {
                reconnect();
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Logger.d("[WebSocketClient] onClosed(code: " + code + ", reason: " + reason + ")");
            if (!isCurrentSocket(webSocket)) {
                return;
            }

            if (!mExplicitDisconnect) {
                reconnect();
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, com.sendbird.calls.shadow.okhttp3.Response response) {
            Logger.d("[WebSocketClient] onFailure(t: " + t.getMessage() + ")");
            if (!isCurrentSocket(webSocket)) {
                return;
            }
            // Covers handshake and network errors; each failure leads to another attempt after the
            // back-off, and this class sets no retry limit.
            if (!mExplicitDisconnect) {
                reconnect();
            }
        }
    };
}
