/*
 * Holds the state behind the static SendBirdCall facade: it builds the networking and call stack,
 * tracks the authenticated user, and routes each request to a command sender or the call manager.
 * init wires an EventReceiver into an EventDispatcher that notifies the CallManager, and a
 * CommandRouter that combines an ApiClient and a WebSocketClient sharing one random client id.
 * Most request methods check their input and the current user first, report failures through
 * SendBirdCall.runOnThreadOption, and only then send. authenticate has to succeed before the
 * push-token, dial and call-log methods, since they read the user that its response sets.
 */
package com.sendbird.call;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sendbird.call.handler.AuthenticateHandler;
import com.sendbird.call.handler.CompletionHandler;
import com.sendbird.call.handler.DialHandler;
import com.sendbird.call.handler.SendBirdCallListener;
import com.sendbird.call.shadow.com.google.gson.JsonObject;
import com.sendbird.call.shadow.com.google.gson.JsonParser;

import java.util.Map;
import java.util.UUID;

class SendBirdCallMain {
    private Context mContext;

    private String mAppId;
    /**
     * Regenerated on every init; compared with the client_id of push payloads to tell this device
     * from the user's other devices.
     */
    private String mClientId;
    private String mApiHost;
    private String mWsHost;
    /**
     * Null until an authenticate response arrives and again after deauthenticate; the "not
     * authenticated" guards below test this field.
     */
    private User mCurrentUser;

    @NonNull
    private CommandSender mCommandSender;
    @NonNull
    private EventReceiver mEventReceiver;
    @NonNull
    private CallManager mCallManager;

    SendBirdCallMain(Context context, String appId) {
        init(context, appId);
    }

    SendBirdCallMain(Context context, String appId, String apiHost, String wsHost) {
        init(context, appId, apiHost, wsHost);
    }

    /**
     * Rebuilds the whole stack from the stored context, app id and hosts, so the result is a fresh
     * sender, receiver, call manager and client id.
     */
    void init() {
        init(mContext, mAppId, mApiHost, mWsHost);
    }

    /**
     * Both hosts are built by inserting the app id into fixed API and WebSocket host patterns, so
     * a changed app id also changes the endpoints.
     */
    void init(Context context, String appId) {
        init(context, appId, getApiHost(appId), getWsHost(appId));
    }

    private void init(Context context, String appId, String apiHost, String wsHost) {
        mContext = context;
        mAppId = appId;
        mApiHost = apiHost;
        mWsHost = wsHost;
        mClientId = UUID.randomUUID().toString();

        // Creation order matters: the receiver needs the dispatcher, the WebSocket client is
        // handed the receiver so socket events reach the dispatcher, and the call manager is
        // subscribed last, once it exists.
        EventDispatcher eventDispatcher = new EventDispatcher();
        mEventReceiver = new EventReceiver(context, eventDispatcher);
        mCommandSender = new CommandRouter(new ApiClient(apiHost, mClientId), new WebSocketClient(mEventReceiver, wsHost, mClientId));
        mCallManager = new CallManager(context, mCommandSender);

        eventDispatcher.listen(mCallManager);
    }

    User getCurrentUser() {
        return mCurrentUser;
    }

    DirectCall getCall(String callId) {
        Logger.d("[SendBirdCall] getCall(callId: " + callId + ")");

        return mCallManager.getCall(callId);
    }

    void authenticate(String appId, AuthenticateParams params, AuthenticateHandler handler) {
        // An empty app id, null params or null user id fails with INVALID_PARAMETER before any
        // state is touched or anything is sent.
        if (TextUtils.isEmpty(appId) || params == null || params.mUserId == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(null, SendBirdException.getSendBirdException(SendBirdError.INVALID_PARAMETER)));
            }

            return;
        }

        // Initialize all states if there was another user session.
        if (getCurrentUser() != null && getCurrentUser().getUserId() != null && !TextUtils.equals(getCurrentUser().getUserId(), params.mUserId)) {
            // Only a different user id triggers the rebuild; re-authenticating as the same user
            // keeps the existing calls, sender and client id.
            mCallManager.endAllCalls();
            mCommandSender.destroy();
            init();
        }

        AuthenticateRequest authenticateRequest = new AuthenticateRequest(appId, params.mUserId,
                params.mAccessToken, params.mPushToken, params.mIsUnique);

        // On success the response is cast to AuthenticateResponse; the session token goes to the
        // sender before the user is stored, and the handler receives the user just stored.
        mCommandSender.send(authenticateRequest, ((response, exception) -> {
            if (exception != null) {
                if (handler != null) {
                    SendBirdCall.runOnThreadOption(() -> handler.onResult(null, exception));
                }

                return;
            }

            setSessionToken(((AuthenticateResponse) response).getSessionToken());
            setCurrentUser(((AuthenticateResponse) response).getCurrentUser());

            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(mCurrentUser, null));
            }
        }));
    }

    /**
     * Without a current user it reports NOT_AUTHENTICATED and changes nothing. With a non-empty
     * push token, the local teardown waits for the unregister callback and runs whatever its
     * outcome; the handler then gets that outcome's exception, so a failed unregister still ends
     * the session.
     */
    void deauthenticate(String pushToken, CompletionHandler handler) {
        if (getCurrentUser() == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(SendBirdException.getSendBirdException(SendBirdError.NOT_AUTHENTICATED)));
            }

            return;
        }

        if (!TextUtils.isEmpty(pushToken)) {
            unregisterPushToken(pushToken, exception -> {
                deauthenticate();

                if (handler != null) {
                    SendBirdCall.runOnThreadOption(() -> handler.onResult(exception));
                }
            });
        } else {
            deauthenticate();

            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(null));
            }
        }
    }

    /**
     * Calls are ended, then the sender is destroyed, then the user is cleared, which makes every
     * authentication guard fail until the next successful authenticate.
     */
    void deauthenticate() {
        mCallManager.endAllCalls();

        mCommandSender.destroy();

        setCurrentUser(null);
    }

    /**
     * A null token is rejected before the authentication check; an empty string passes both
     * checks. The request is tied to the current user's id, and the handler gets only the
     * exception, null on success.
     */
    void registerPushToken(String pushToken, boolean unique, CompletionHandler handler) {
        if (pushToken == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(SendBirdException.getSendBirdException(SendBirdError.INVALID_PARAMETER)));
            }

            return;
        }

        if (getCurrentUser() == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(SendBirdException.getSendBirdException(SendBirdError.NOT_AUTHENTICATED)));
            }

            return;
        }

        RegisterPushTokenRequest registerPushTokenRequest = new RegisterPushTokenRequest(getCurrentUser().getUserId(),
                pushToken, unique);

        mCommandSender.send(registerPushTokenRequest, (response, exception) -> {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(exception));
            }
        });
    }

    /**
     * Same checks and callback shape as registerPushToken, sending an unregister request for the
     * current user's id.
     */
    void unregisterPushToken(String pushToken, CompletionHandler handler) {
        if (pushToken == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(SendBirdException.getSendBirdException(SendBirdError.INVALID_PARAMETER)));
            }

            return;
        }

        if (getCurrentUser() == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(SendBirdException.getSendBirdException(SendBirdError.NOT_AUTHENTICATED)));
            }

            return;
        }

        UnregisterPushTokenRequest unregisterPushTokenRequest = new UnregisterPushTokenRequest(getCurrentUser().getUserId(),
                pushToken);

        mCommandSender.send(unregisterPushTokenRequest, (response, exception) -> {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(exception));
            }
        });
    }

    /**
     * Needs only an authenticated user; the request names the user, not a token.
     */
    void unregisterAllPushTokens(CompletionHandler handler) {
        if (getCurrentUser() == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(SendBirdException.getSendBirdException(SendBirdError.NOT_AUTHENTICATED)));
            }

            return;
        }

        UnregisterAllPushTokensRequest unregisterAllPushTokensRequest
                = new UnregisterAllPushTokensRequest(getCurrentUser().getUserId());

        mCommandSender.send(unregisterAllPushTokensRequest, (response, exception) -> {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(exception));
            }
        });
    }

    /**
     * Checks run in order: null callee, video requested, no current user, callee equal to the
     * current user. Each failure reports through the handler and returns null. Example: user "u1"
     * dialing "u1" gets INVALID_PARAMETER with message "Invalid parameter. (Tried to dial to
     * current user.)".
     */
    DirectCall dial(String calleeId, boolean isVideoCall, CallOptions callOptions, DialHandler dialHandler) {
        if (calleeId == null) {
            if (dialHandler != null) {
                SendBirdCall.runOnThreadOption(() -> dialHandler.onResult(null, SendBirdException.getSendBirdException(SendBirdError.INVALID_PARAMETER)));
            }

            return null;
        }

        if (isVideoCall) {
            if (dialHandler != null) {
                SendBirdCall.runOnThreadOption(() -> dialHandler.onResult(null, SendBirdException.getSendBirdExceptionWithMessage(SendBirdError.INVALID_PARAMETER,
                        "Video call is not supported.")));
            }

            return null;
        }

        if (getCurrentUser() == null) {
            if (dialHandler != null) {
                SendBirdCall.runOnThreadOption(() -> dialHandler.onResult(null, SendBirdException.getSendBirdException(SendBirdError.NOT_AUTHENTICATED)));
            }

            return null;
        }

        if (calleeId.equals(getCurrentUser().getUserId())) {
            if (dialHandler != null) {
                SendBirdCall.runOnThreadOption(() -> dialHandler.onResult(null, SendBirdException.getSendBirdExceptionWithMessage(SendBirdError.INVALID_PARAMETER,
                        "Tried to dial to current user.")));
            }

            return null;
        }

        // Null options become defaults, so the call manager always receives a non-null
        // CallOptions.
        if (callOptions == null) {
            callOptions = new CallOptions();
        }

        return mCallManager.dial(calleeId, isVideoCall, callOptions, dialHandler);
    }

    /**
     * A null or empty key, or a null listener, is ignored without any error.
     */
    void addListener(String key, SendBirdCallListener listener) {
        if (key == null || key.length() == 0 || listener == null) return;

        mCallManager.addSendBirdCallListener(key, listener);
    }

    SendBirdCallListener removeListener(String key) {
        if (key == null || key.length() == 0) return null;

        return mCallManager.removeSendBirdCallListener(key);
    }

    void removeAllListener() {
        mCallManager.removeAllSendBirdCallListeners();
    }

    /**
     * Returns true whenever the "sendbird_call" key is present, even if the payload is null,
     * malformed or meant for another client; false only when the key is absent.
     */
    boolean handleFirebaseMessageData(Map<String, String> data) {
        if (data.containsKey("sendbird_call")) {
            JsonObject commandObject = null;
            String eventClientId = "";
            String eventReceiverType = "";

            try {
                String payload = data.get("sendbird_call");
                if (payload != null) {
                    JsonObject jsonObject = JsonParser.parseString(payload).getAsJsonObject();

                    if (jsonObject.has("command")) {
                        commandObject = jsonObject.get("command").getAsJsonObject();
                    }

                    if (jsonObject.has("client_id")) {
                        eventClientId = jsonObject.get("client_id").getAsString();
                    }

                    if (jsonObject.has("receiver_type")) {
                        eventReceiverType = jsonObject.get("receiver_type").getAsString();
                    }

                    // Fields missing from the payload stay "", so no receiver_type matches.
                    // Example with mClientId "A": "user" is always accepted; "client" with
                    // client_id "A" is accepted; "sibling" with client_id "B" is accepted, with
                    // "A" rejected.
                    boolean isEventForMe = eventReceiverType.equals("user") // My all device event
                            || (eventReceiverType.equals("client") && mClientId.equals(eventClientId)) // This device event
                            || (eventReceiverType.equals("sibling") && !mClientId.equals(eventClientId)); // My other device event

                    if (isEventForMe && commandObject != null) {
                        mEventReceiver.onFcmPushMessageReceived(commandObject);
                    }
                }
            } catch (Exception e) {
                // JSON that is not an object, or fields of the wrong type, land here; the error is
                // printed and the method still returns true.
                e.printStackTrace();
            }

            return true;
        }

        return false;
    }

    /**
     * Must run after authenticate, because the current user's id is read directly; null params
     * become defaults.
     */
    DirectCallLogListQuery createDirectCallLogListQuery(DirectCallLogListQuery.Params params) {
        params = (params != null) ? params : new DirectCallLogListQuery.Params();

        return new DirectCallLogListQuery(mCommandSender, params, mCurrentUser.getUserId());
    }

    /**
     * The sender holds the token, so later requests sent through it can use the session.
     */
    private void setSessionToken(String token) {
        mCommandSender.setSessionToken(token);
    }

    private void setCurrentUser(User user) {
        Logger.d("[SendBirdMain] setCurrentUser(" + ((user != null) ? user.getUserId() : "null") + ")");

        mCurrentUser = user;
    }

    private String getApiHost(String appId) {
        return "https://api-" + appId + ".v2oip.sendbird.com";
    }

    private String getWsHost(String appId) {
        return "wss://ws-" + appId + ".v2oip.sendbird.com";
    }

    /**
     * The cast holds because init always builds a CommandRouter as the sender.
     */
    void connectWebSocket(WebSocketClient.WebSocketOpenListener listener) {
        ((CommandRouter) mCommandSender).connectWebSocket(listener);
    }
    
    void disconnectWebSocket() {
        ((CommandRouter) mCommandSender).disconnectWebSocket();
    }

    void setApiOnlyMode(boolean enable) {
        ((CommandRouter) mCommandSender).setApiOnlyMode(enable);
    }

    /**
     * Delegates to the call manager and leaves the user and sender untouched.
     */
    void clearAllCalls() {
        mCallManager.clearAllCalls();
    }
}
