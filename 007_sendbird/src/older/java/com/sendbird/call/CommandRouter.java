/*
 * Chooses a transport for each command. A CallRequest goes over the WebSocket when it is connected
 * and API-only mode is off. Otherwise it goes over HTTP, and a WebSocket connect starts if none is
 * open or in progress. An ApiRequest always goes over HTTP.
 */
package com.sendbird.call;

import android.support.annotation.NonNull;

class CommandRouter implements CommandSender {
    private ApiClient mApiClient;
    private WebSocketClient mWebSocketClient;

    CommandRouter(@NonNull ApiClient apiClient, @NonNull WebSocketClient websocketClient) {
        mApiClient = apiClient;
        mWebSocketClient = websocketClient;
    }

    @Override
    public void send(Command command, ResponseHandler handler) {
        if (command instanceof CallRequest) {
            if (mWebSocketClient.getConnectionState() == WebSocketClient.ConnectionState.CONNECTED && !mIsApiOnlyMode) {
                mWebSocketClient.send(command, handler);
            } else {
                // The connect only prepares later requests; the current one still goes over HTTP.
                if (mWebSocketClient.getConnectionState() != WebSocketClient.ConnectionState.CONNECTING && mWebSocketClient.getConnectionState() != WebSocketClient.ConnectionState.CONNECTED) {
                    mWebSocketClient.connect();
                }
                mApiClient.send(command, handler);
            }
        } else if (command instanceof ApiRequest) {
            mApiClient.send(command, handler);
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
        this.setSessionToken(null);
    }

    void disconnectWebSocket() {
        mWebSocketClient.disconnect();
    }

    /**
     * Forces CallRequests onto HTTP even when the socket is connected. It does not stop the
     * connect attempts in send.
     */
    private boolean mIsApiOnlyMode = false;

    void connectWebSocket(WebSocketClient.WebSocketOpenListener listener) {
        // The listener is set before connecting so the open event can reach it.
        mWebSocketClient.setWebSocketOpenListener(listener);
        mWebSocketClient.connect();
    }

    void setApiOnlyMode(boolean enable) {
        mIsApiOnlyMode = enable;
    }
}
