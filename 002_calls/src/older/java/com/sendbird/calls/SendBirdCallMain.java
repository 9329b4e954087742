/*
 * Backs the static call facade: one instance owns the networking stack for a single application
 * id, the authenticated user and the call manager. Each init builds an API client and a WebSocket
 * client bound to a fresh client id, places both under a command router that serves as the command
 * sender, and registers the call manager with an event dispatcher fed by the event receiver. Most
 * public operations check their arguments and whether a user is signed in, report any failure
 * through SendBirdCall.runOnThreadOption, and otherwise send a request through the command sender
 * and relay its result. Authentication sets the session token and current user, which the
 * push-token and dial methods then need. Push and webhook payloads are parsed into commands and
 * handed to the same command sender.
 */
package com.sendbird.calls;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sendbird.calls.handler.AuthenticateHandler;
import com.sendbird.calls.handler.CompletionHandler;
import com.sendbird.calls.handler.CustomItemsHandler;
import com.sendbird.calls.handler.DialHandler;
import com.sendbird.calls.handler.SendBirdCallListener;
import com.sendbird.calls.shadow.com.google.gson.JsonObject;
import com.sendbird.calls.shadow.com.google.gson.JsonParser;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

class SendBirdCallMain implements UserContainer {
    /**
     * Read only when an init builds hosts, so changing it affects the next init and not an
     * instance already wired.
     */
    static SERVER sServer = SERVER.PRODUCTION;
    enum SERVER {
        DEV, STAGING, PRODUCTION,
    }

    /**
     * Null means no one is signed in; deauthenticate(String, CompletionHandler), the push-token
     * methods and dial reject calls while it is null, and authenticate uses it to skip or reset a
     * session.
     */
    private User mCurrentUser;
    @NonNull
    private EventReceiver mEventReceiver;
    @NonNull
    private CommandSender mCommandSender;

    private Context mContext;
    private String mAppId;
    private String mClientId;
    @NonNull
    private CallManager mCallManager;

    SendBirdCallMain(@NonNull Context context, @NonNull String appId) {
        init(context, appId);
    }

    /**
     * Lets a caller supply the router; it is still given a new API client, WebSocket client and
     * event receiver like a router made internally.
     */
    SendBirdCallMain(@NonNull Context context, @NonNull String appId, @NonNull CommandRouter commandRouter) {
        String apiHost = getApiHost(appId);
        String wsHost = getWsHost(appId);
        init(context, appId, apiHost, wsHost, commandRouter);
    }

    /**
     * Rebuilds everything from the stored context and app id, including a new client id, so the
     * previous router and call manager are dropped; authenticate uses it after deauthenticating
     * one user before signing in another.
     */
    void init() {
        String apiHost = getApiHost(mAppId);
        String wsHost = getWsHost(mAppId);
        init(mContext, mAppId, apiHost, wsHost, null);
    }

    void init(Context context, String appId) {
        String apiHost = getApiHost(appId);
        String wsHost = getWsHost(appId);
        init(context, appId, apiHost, wsHost, null);
    }

    /**
     * Order matters: the dispatcher must exist before the event receiver that feeds it, the router
     * must hold its clients and receiver before it becomes the command sender, and the call
     * manager needs that sender before it is registered to hear dispatched events.
     */
    private void init(Context context, String appId, String apiHost, String wsHost, CommandRouter commandRouter) {
        this.mContext = context;
        this.mAppId = appId;
        // A new random id on every init; handleFirebaseMessageData compares it with the payload's
        // client_id to decide whether a push is addressed to this instance.
        this.mClientId = UUID.randomUUID().toString();

        EventDispatcher eventDispatcher = new EventDispatcher();
        this.mEventReceiver = new EventReceiver(context, eventDispatcher);

        WebSocketClient wsClient = new WebSocketClient();
        wsClient.init(wsHost, mClientId);

        if (commandRouter == null) {
            commandRouter = new CommandRouter();
        }
        commandRouter.setApiClient(new ApiClient(apiHost, mClientId));
        commandRouter.setWebSocketClient(wsClient);
        commandRouter.setEventReceiver(mEventReceiver);
        this.mCommandSender = commandRouter;

        this.mCallManager = new CallManager(context, mCommandSender);
        eventDispatcher.listen(mCallManager);
    }

    @Override
    public User getCurrentUser() {
        return this.mCurrentUser;
    }

    DirectCall getCall(String callId) {
        Logger.d("[SendBirdCall] getCall(callId: " + callId + ")");
        return this.mCallManager.getCall(callId);
    }

    /**
     * Checks run in order (app id, params, user id), and the first failure is reported to the
     * handler with no request sent; a missing handler turns these failures into silent returns.
     */
    void authenticate(String appId, AuthenticateParams params, AuthenticateHandler handler) {
        if (TextUtils.isEmpty(appId)) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(null, SendBirdException.getSendBirdException("APP ID")));
            }
            return;
        }
        if (params == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(null, SendBirdException.getSendBirdException("AuthenticateParams")));
            }
            return;
        }
        if (params.mUserId == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(null, SendBirdException.getSendBirdException("User ID")));
            }
            return;
        }

        // Wrapped in a Runnable so the same request can be sent directly or only after an old
        // session has been torn down.
        Runnable sendingAuthenticateRequest = () -> {
            AuthenticateRequest authenticateRequest = new AuthenticateRequest(
                    appId,
                    params.mUserId,
                    params.mAccessToken,
                    params.mPushToken,
                    params.mIsUnique
            );

            this.mCommandSender.send(authenticateRequest, (commandResponse, e) -> {
                if (e != null) {
                    if (handler != null) {
                        SendBirdCall.runOnThreadOption(() -> handler.onResult(null, e));
                    }
                    return;
                }
                // The session token goes to the command sender before the user is stored and
                // pending commands are fetched, so that retrieveCommands runs with the new token
                // in place.
                setSessionToken(((AuthenticateResponse) commandResponse).getSessionToken());
                setCurrentUser(((AuthenticateResponse) commandResponse).getCurrentUser());
                this.mCallManager.retrieveCommands();
                if (handler != null) {
                    SendBirdCall.runOnThreadOption(() -> handler.onResult(getCurrentUser(), null));
                }
            });
        };
        // Three cases: no user signed in sends the request; a different user ID deauthenticates,
        // reinitializes and then sends; the same user ID sends nothing and reports the existing
        // user as success.
        if (getCurrentUser() != null && getCurrentUser().getUserId() != null) {
            // Reset SendbirdCall instances if userId is different
            if (!TextUtils.equals(getCurrentUser().getUserId(), params.mUserId)) {
                deauthenticate(e -> {
                    init();
                    sendingAuthenticateRequest.run();
                });
            } else {
                SendBirdCall.runOnThreadOption(() -> {
                    if (handler != null) {
                        handler.onResult(getCurrentUser(), null);
                    }
                });
            }
        } else {
            sendingAuthenticateRequest.run();
        }
    }

    /**
     * With a non-empty push token the token is unregistered first, and the session is torn down
     * only if that succeeds; on failure the handler gets the error and the user stays signed in.
     */
    void deauthenticate(String pushToken, final CompletionHandler handler) {
        if (getCurrentUser() == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(SendBirdException.getSendBirdException(1800303)));
            }
            return;
        }

        if (!TextUtils.isEmpty(pushToken)) {
            unregisterPushToken(pushToken, e -> {
                if (e == null) {
                    deauthenticate(handler);
                } else {
                    SendBirdCall.runOnThreadOption(() -> {
                        if (handler != null) {
                            handler.onResult(e);
                        }
                    });
                }
            });
        } else {
            deauthenticate(handler);
        }
    }

    /**
     * Does not check for a signed-in user; it ends all calls, destroys the command sender and
     * clears the user on a new thread, and the handler always gets a null error once that work is
     * done.
     */
    void deauthenticate(final CompletionHandler handler) {
        Thread wrapUpThread = new Thread(() -> {
            this.mCallManager.endAllCalls();
            this.mCommandSender.destroy();
            setCurrentUser(null);
            SendBirdCall.runOnThreadOption(() -> {
                if (handler != null) {
                    handler.onResult(null);
                }
            });
        });
        // Priority 10 is Thread.MAX_PRIORITY, so the teardown thread asks to be scheduled ahead of
        // normal threads.
        wrapUpThread.setPriority(10);
        wrapUpThread.start();
    }

    void registerPushToken(String pushToken, boolean unique, final CompletionHandler handler) {
        if (pushToken == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(SendBirdException.getSendBirdException("Push Token")));
            }
            return;
        }
        if (getCurrentUser() == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(SendBirdException.getSendBirdException(1800303)));
            }
            return;
        }
        // The request is tied to the signed-in user's ID, so the token is registered for whoever
        // is authenticated at this moment.
        RegisterPushTokenRequest registerPushTokenRequest = new RegisterPushTokenRequest(getCurrentUser().getUserId(), pushToken, unique);

        this.mCommandSender.send(registerPushTokenRequest, (commandResponse, e) -> {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(e));
            }
        });
    }

    /**
     * Same checks as registerPushToken; deauthenticate(String, CompletionHandler) calls this with
     * its own callback, so errors from here decide whether its teardown goes ahead.
     */
    void unregisterPushToken(String pushToken, final CompletionHandler handler) {
        if (pushToken == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(SendBirdException.getSendBirdException("Push Token")));
            }
            return;
        }
        if (getCurrentUser() == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(SendBirdException.getSendBirdException(1800303)));
            }
            return;
        }

        UnregisterPushTokenRequest unregisterPushTokenRequest = new UnregisterPushTokenRequest(getCurrentUser().getUserId(), pushToken);

        this.mCommandSender.send(unregisterPushTokenRequest, (commandResponse, e) -> {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(e));
            }
        });
    }

    /**
     * Clears every token of the signed-in user on the server, not only this device's token, and
     * needs no token argument.
     */
    void unregisterAllPushTokens(final CompletionHandler handler) {
        if (getCurrentUser() == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(SendBirdException.getSendBirdException(1800303)));
            }
            return;
        }
        UnregisterAllPushTokensRequest unregisterAllPushTokensRequest = new UnregisterAllPushTokensRequest(getCurrentUser().getUserId());

        this.mCommandSender.send(unregisterAllPushTokensRequest, (commandResponse, e) -> {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(e));
            }
        });
    }

    /**
     * Convenience form that builds DialParams from separate values and applies the same checks as
     * the main dial.
     */
    DirectCall dial(String calleeId, boolean isVideoCall, CallOptions callOptions, DialHandler handler) {
        return dial((new DialParams(calleeId)).setVideoCall(isVideoCall).setCallOptions(callOptions), handler);
    }

    /**
     * Every rejected case returns null at once and tells the handler asynchronously; only the call
     * manager's dial yields a DirectCall.
     */
    DirectCall dial(DialParams params, DialHandler handler) {
        if (params == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(null, SendBirdException.getSendBirdException("DialParams")));
            }
            return null;
        }
        if (params.mCalleeId == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(null, SendBirdException.getSendBirdException("Callee ID")));
            }
            return null;
        }

        if (getCurrentUser() == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(null, SendBirdException.getSendBirdException(1800303)));
            }
            return null;
        }

        // A user cannot dial their own ID; this is reported with its own error code instead of
        // reaching the server.
        if (params.mCalleeId.equals(getCurrentUser().getUserId())) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> handler.onResult(null, SendBirdException.getSendBirdException(1800101)));
            }
            return null;
        }
        if (params.mCallOptions == null) {
            // Fills the default options into the caller's own DialParams object, so the caller
            // sees the change afterward.
            params.mCallOptions = new CallOptions();
        }
        return mCallManager.dial(getCurrentUser(), params, handler);
    }

    /**
     * The top-level init reads this map before reinitializing for a new app id and adds each entry
     * back to the rebuilt call manager.
     */
    Map<String, SendBirdCallListener> getSendBirdCallListeners() {
        return this.mCallManager.getSendBirdCallListeners();
    }

    /**
     * Empty or null identifiers and null listeners are dropped without any error, so a caller
     * cannot tell whether the add took effect.
     */
    void addListener(String identifier, final SendBirdCallListener listener) {
        if (identifier == null || identifier.length() == 0) {
            return;
        }
        if (listener == null) {
            return;
        }
        this.mCallManager.addSendBirdCallListener(identifier, listener);
    }

    SendBirdCallListener removeListener(String identifier) {
        if (identifier == null || identifier.length() == 0) {
            return null;
        }
        return this.mCallManager.removeSendBirdCallListener(identifier);
    }

    void removeAllListener() {
        this.mCallManager.removeAllSendBirdCallListeners();
    }

    /**
     * Returns false only when the sendbird_call key is missing; once the key exists it returns
     * true even if parsing fails or the command is not meant for this client.
     */
    boolean handleFirebaseMessageData(Map<String, String> data) {
        if (!data.containsKey("sendbird_call")) {
            return false;
        }
        String jsonString = data.get("sendbird_call");
        try {
            JsonObject jsonObject = JsonParser.parseString(jsonString).getAsJsonObject();
            JsonObject commandJson = null;
            if (jsonObject.has("command")) {
                commandJson = jsonObject.get("command").getAsJsonObject();
            }

            String senderId = "";
            if (jsonObject.has("client_id")) {
                senderId = jsonObject.get("client_id").getAsString();
            }

            String receiverType = "";
            if (jsonObject.has("receiver_type")) {
                receiverType = jsonObject.get("receiver_type").getAsString();
            }

            // "user" always matches; "client" only when the payload's client_id equals this
            // instance's id; "sibling" only when it differs. For example, with mClientId "A" and
            // client_id "B", "sibling" matches and "client" does not; a missing or other
            // receiver_type never matches.
            boolean forMe = receiverType.equals("user")
                    || (receiverType.equals("client") && mClientId.equals(senderId))
                    || (receiverType.equals("sibling") && !mClientId.equals(senderId));
            if (forMe && commandJson != null) {
                Command command = CommandFactory.parseCallCommand(commandJson);
                this.mCommandSender.onPushMessageReceived(command);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Unlike the push path, sendbird_call must be a JSON object at the top level, and there is no
     * receiver filtering: every parsed command is forwarded. Parse failures return false.
     */
    boolean handleWebhookCommand(String command) {
        try {
            JsonObject jsonObject = JsonParser.parseString(command).getAsJsonObject();
            if (!jsonObject.has("sendbird_call")) {
                return false;
            }
            JsonObject commandJson = jsonObject.get("sendbird_call").getAsJsonObject();
            Command commandObj = CommandFactory.parseCallCommand(commandJson);
            this.mCommandSender.onPushMessageReceived(commandObj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Null params fall back to defaults; this object is passed as the UserContainer so the query
     * can read the current user.
     */
    DirectCallLogListQuery createDirectCallLogListQuery(DirectCallLogListQuery.Params params) {
        if (params == null) {
            params = new DirectCallLogListQuery.Params();
        }
        return new DirectCallLogListQuery(this.mCommandSender, params, this);
    }

    void updateCustomItems(String callId, Map<String, String> customItems, CustomItemsHandler handler) {
        if (customItems == null) {
            SendBirdCall.runOnThreadOption(() -> {
                if (handler != null) {
                    handler.onResult(null, null, SendBirdException.getSendBirdException("customItems"));
                }
            });
            return;
        }

        // A call still held by the call manager updates through that DirectCall; otherwise the
        // update is sent straight to the server by call id.
        DirectCall call = this.mCallManager.getCall(callId);
        if (call != null) {
            call.updateCustomItems(customItems, handler);
        } else {
            UpdateCustomItemsRequest request = new UpdateCustomItemsRequest(callId, customItems);
            this.mCommandSender.send(request, (commandResponse, e) -> {
                // A null or unexpected response, including one that comes with a transport error,
                // is reported as error code 1800208 and the original exception is not passed on; a
                // matching response passes its items, keys and error to the handler.
                if (commandResponse instanceof UpdateCustomItemsResponse) {
                    SendBirdCall.runOnThreadOption(() -> {
                        if (handler != null) {
                            handler.onResult(((UpdateCustomItemsResponse) commandResponse).getCustomItems(), ((UpdateCustomItemsResponse) commandResponse).getUpdatedKeys(), e);
                        }
                    });
                } else {
                    SendBirdCall.runOnThreadOption(() -> {
                        if (handler != null) {
                            handler.onResult(null, null, SendBirdException.getSendBirdException(1800208));
                        }
                    });
                }
            });
        }
    }

    /**
     * Has no null check on keys, unlike updateCustomItems; a null set is passed through to the
     * call or the request unchanged.
     */
    void deleteCustomItems(String callId, Set<String> keys, CustomItemsHandler handler) {
        DirectCall call = this.mCallManager.getCall(callId);
        if (call != null) {
            call.deleteCustomItems(keys, handler);
        } else {
            DeleteCustomItemsRequest request = new DeleteCustomItemsRequest(callId, keys);
            this.mCommandSender.send(request, (commandResponse, e) -> {
                if (commandResponse instanceof DeleteCustomItemsResponse) {
                    SendBirdCall.runOnThreadOption(() -> {
                        if (handler != null) {
                            handler.onResult(((DeleteCustomItemsResponse) commandResponse).getCustomItems(), ((DeleteCustomItemsResponse) commandResponse).getDeletedKeys(), e);
                        }
                    });
                } else {
                    SendBirdCall.runOnThreadOption(() -> {
                        if (handler != null) {
                            handler.onResult(null, null, SendBirdException.getSendBirdException(1800208));
                        }
                    });
                }
            });
        }
    }

    void deleteAllCustomItems(String callId, CustomItemsHandler handler) {
        // Reuses the key-based delete with a null key set and leaves the meaning of null to
        // DirectCall and DeleteCustomItemsRequest.
        this.deleteCustomItems(callId, null, handler);
    }

    int getOngoingCallCount() {
        int ongoingCallCount = this.mCallManager.getOngoingCallCount();
        Logger.d("[SendBirdMain] getOngoingCallCount() => " + ongoingCallCount);
        return ongoingCallCount;
    }

    private void setSessionToken(String sessionToken) {
        this.mCommandSender.setSessionToken(sessionToken);
    }

    private void setCurrentUser(User user) {
        Logger.d("[SendBirdMain] setCurrentUser(" + (user != null ? user.getUserId() : "null") + ")");
        this.mCurrentUser = user;
    }

    /**
     * The app id is placed into the hostname, and the static server choice picks the domain;
     * PRODUCTION and any other value fall through to the default domain.
     */
    private String getApiHost(String appId) {
        if (SendBirdCallMain.sServer == SERVER.DEV) {
            return "https://api-" + appId + ".calls-dev.example";
        } else if (SendBirdCallMain.sServer == SERVER.STAGING) {
            return "https://api-" + appId + ".calls-stg.example";
        }
        return "https://api-" + appId + ".calls.sendbird.com";
    }

    /**
     * Mirrors getApiHost with the secure WebSocket scheme, so both hosts always refer to the same
     * app id and server choice.
     */
    private String getWsHost(String appId) {
        if (SendBirdCallMain.sServer == SERVER.DEV) {
            return "wss://ws-" + appId + ".calls-dev.example";
        } else if (SendBirdCallMain.sServer == SERVER.STAGING) {
            return "wss://ws-" + appId + ".calls-stg.example";
        }
        return "wss://ws-" + appId + ".calls.sendbird.com";
    }

    /**
     * The cast holds because init always assigns a CommandRouter as the command sender.
     */
    void connectWebSocket(final CommandRouter.WebSocketOpenListener listener) {
        ((CommandRouter) this.mCommandSender).connectWebSocket(listener);
    }

    void disconnectWebSocket() {
        ((CommandRouter) this.mCommandSender).disconnectWebSocket();
    }

    void setApiOnlyMode(boolean enable) {
        ((CommandRouter) this.mCommandSender).setApiOnlyMode(enable);
    }

    void clearAllCalls() {
        this.mCallManager.clearAllCalls();
    }

    /**
     * Sends a cancel-push command straight to the event receiver, which passes it on through the
     * dispatcher to the call manager as if it had arrived from the network.
     */
    void simulateReceivingCancelPushCommand(CancelPushCommand command) {
        this.mEventReceiver.dispatch(command);
    }

    CallManager getCallManager() {
        return mCallManager;
    }
}
