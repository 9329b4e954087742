package com.sendbird.calls;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sendbird.calls.handler.AuthenticateHandler;
import com.sendbird.calls.handler.CompletionHandler;
import com.sendbird.calls.handler.CustomItemsHandler;
import com.sendbird.calls.handler.DialHandler;
import com.sendbird.calls.handler.SendBirdCallListener;

import java.util.Map;
import java.util.Set;

/**
 * The main classes for SendBirdCall module<br/>
 * The main class for SendBirdCall communicates with SendBird servers to handle audio/video calls<br/>
 *
 * <per>
 *     <b>NOTE: {@link #init} method must be called first</b> before using other methods.
 * </per>
 *
 */

public class SendBirdCall {
    /**
     * Levels rise with verbosity. setLoggerLevel stores whatever int it is given, with no range
     * check.
     */
    public static final int LOGGER_NONE = 0;
    public static final int LOGGER_ERROR = 1;
    public static final int LOGGER_WARNING = 2;
    public static final int LOGGER_INFO = 3;

    /**
     * A class to set options
     */
    public static class Options {

        /**
         * <p>The enum of thread option to call back.</p>
         * @see #setThreadOption
         */
        public enum ThreadOption {
            /**
             * Callbacks are executed in UI thread. in this case, the UI can updated immediately,
             * but there is a possibility to block operations such as drawing views and receiving touch event
             * because it executed on UI thread.
             */
            UI_THREAD,

            /**
             * Callbacks are executed in handler's thread.
             */
            HANDLER
        }

        static ThreadOption mThreadOption = ThreadOption.UI_THREAD;
        static Handler mHandlerForThreadOption;
        static int mRingingTimeoutSec = 60;
        static int mCallConnectionTimeoutSec = 60;
        static int mPreferredAudioSource = 7;

        /**
         * Specify the type of thread and handler used for call back.
         * @param option The type of thread for callbacks. (UI_THREAD, HANDLER)
         * @param handler The handler of the thread for callbacks used for callbacks if applicable.
         */
        public static void setThreadOption(ThreadOption option, Handler handler) {
            // A null option is ignored. The handler is stored only with HANDLER, and HANDLER with
            // a null handler stores null. Switching back to UI_THREAD keeps the earlier handler,
            // which is used again if HANDLER is chosen later.
            if (option != null) {
                mThreadOption = option;
                if (option == ThreadOption.HANDLER) {
                    mHandlerForThreadOption = handler;
                }
            }
        }

        /**
         * Specifies the timeout duration for a call to ring until the callee answers it.
         * Change the value of seconds, this replaces the default timeout(60 sec). Values that are not positive are ignored.
         * @param seconds The timeout duration for a call to ring (in sec)
         */
        public static void setRingingTimeout(int seconds) {
            // Zero and negative values leave the previous timeout in place.
            if (seconds > 0) {
                mRingingTimeoutSec = seconds;
            }
        }

        /**
         * Specifies the timeout duration for a call to be actually connected after it is accepted by the callee.
         * Change the value of seconds, this replaces the default timeout(60 sec). Values that are not positive are ignored.
         * @param seconds The timeout duration for a call to be actually connected after it is accepted by the callee (in sec)
         */
        public static void setCallConnectionTimeout(int seconds) {
            // Zero and negative values leave the previous timeout in place.
            if (seconds > 0) {
                mCallConnectionTimeoutSec = seconds;
            }
        }

        /**
         * Specify the audio source to be used in the SDK.
         * @param source The audio source to be used in the SDK (0 to 9). Other values are ignored.
         */
        public static void setPreferredAudioSource(int source) {
            // Accepts 0 through 9 inclusive. Any other value keeps the current source (7 by
            // default) and logs a warning.
            switch (source) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    mPreferredAudioSource = source;
                    break;
                default:
                    Logger.w("[SendBirdCall] setPreferredAudioSource(audioSource: " + source + ") failed due to an invalid parameter.");
            }
        }
    }

    private static final String VERSION = "1.2.0";
    /**
     * Bound to the main looper at class load, so UI_THREAD callbacks run on the main thread
     * whatever thread produced them.
     */
    private static final Handler sUIThreadHandler = new Handler(Looper.getMainLooper());

    private static SendBirdCallMain sInstance;
    /**
     * Empty until the first successful init.
     */
    private static String sAppId = "";

    // Dispatch callback to the thread whose option is selected.
    static void runOnThreadOption(Runnable r) {
        if (r == null) {
            return;
        }
        // With HANDLER selected and no handler stored, the runnable is not posted anywhere, so the
        // callback does not run.
        switch (Options.mThreadOption) {
            case HANDLER: {
                if (Options.mHandlerForThreadOption != null) {
                    Options.mHandlerForThreadOption.post(r);
                }
            } break;
            case UI_THREAD:
            default: {
                runOnUIThread(r);
            }
        }
    }

    static void runOnUIThread(Runnable r) {
        // Always posts, even from the main thread. Callbacks therefore run after the current call
        // returns, never inline.
        sUIThreadHandler.post(r);
    }

    /**
     * Synchronized on the class, like both init methods. Every public entry point except the
     * version, app id, logger and Options calls goes through here. Each one throws until init has
     * succeeded once.
     */
    static synchronized SendBirdCallMain getInstance() {
        if (SendBirdCall.sInstance == null) {
            Logger.e("[SendBirdCall] SendBirdCall instance hasn't been initialized. Try init().");
            throw SendBirdException.getInitRuntimeException();
        }
        return SendBirdCall.sInstance;
    }

    /**
     * Gets sdk version
     * @return string value of sdk version
     */
    public static String getSdkVersion() {
        return VERSION;
    }

    /**
     * Retrieves the application id that was set when {@link SendBirdCall#init} method was executed.
     *
     * @return String value of application id
     */
    public static String getApplicationId() {
        return sAppId;
    }

    /**
     * Sets Logger Level in SDK<br/>
     * -{@link #LOGGER_NONE} -> SDK will not print any logs<br/>
     * -{@link #LOGGER_ERROR} -> SDK will print error logs to os logcat<br/>
     * -{@link #LOGGER_WARNING} -> SDK will print warning logs to os logcat<br/>
     * -{@link #LOGGER_INFO} -> SDK will print info logs to os logcat<br/>
     *
     * @param level Logger Level ({@link #LOGGER_NONE}, {@link #LOGGER_ERROR},
     *              {@link #LOGGER_WARNING}, {@link #LOGGER_INFO})
     * @see #init
     */
    public static void setLoggerLevel(int level) {
        Logger.sLevel = level;
    }

    /**
     * Setups Sendbird Call must be called before using any other methods
     * <p>This method should be called before {@link #authenticate} method is called. Calling it again with the same application id has no effect; calling it with a different application id deauthenticates and reinitializes the SDK while keeping the added listeners.</p>
     *
     * @param context Application context that uses Sendbird calls
     * @param appid Application id you set in Sendbird dashboard
     * @return Initialize result
     */
    public static synchronized boolean init(Context context, String appid) {
        Logger.i("[SendBirdCall] init(appId: " + appid + ")");
        // A null context, or a null or empty app id, returns false and does not create or change
        // the instance.
        if (context != null && appid != null && appid.length() != 0) {
            // The first successful call sets sAppId together with the instance, so the equality
            // check below passes and nothing is reset.
            if (SendBirdCall.sInstance == null) {
                SendBirdCall.sAppId = appid;
                SendBirdCall.sInstance = new SendBirdCallMain(context, appid);
            }
            // Reached on every successful call. With a different app id, the listeners are read
            // first because init builds a new call manager that holds them. After the reset they
            // are re-added under their old identifiers. The same app id falls through and returns
            // true with the instance untouched.
            if (!SendBirdCall.sAppId.equals(appid)) {
                Map<String, SendBirdCallListener> leftoverListeners = SendBirdCall.sInstance.getSendBirdCallListeners();
                SendBirdCall.sAppId = appid;
                SendBirdCall.sInstance.deauthenticate(null);
                SendBirdCall.sInstance.init(context, appid);
                for (Map.Entry<String, SendBirdCallListener> entry : leftoverListeners.entrySet()) {
                    SendBirdCall.sInstance.addListener(entry.getKey(), entry.getValue());
                }
            }
            return true;
        }
        Logger.e("[SendBirdCall] init() failed.");
        return false;
    }

    /**
     * Rebuilds the transport of the existing instance for its current app id and leaves sAppId
     * alone. Does nothing before the first successful init.
     */
    private static synchronized void init() {
        Logger.d("[SendBirdCall] init()");
        if (SendBirdCall.sInstance != null) {
            SendBirdCall.sInstance.init();
        }
    }

    /**
     * Authenticates current user and make connections to SendBird servers for call services.<br/>
     * This method is async method and result is returned by {@link AuthenticateHandler#onResult}<br/>
     * <p>SDK is ready to make or receive calls if authentication is successful</p>
     *
     * @param params Authentication parameters ({@link AuthenticateParams} contains userId, accessToken(optional))
     * @param handler CompletionHandler to get notified when authentication request has finished
     * @see SendBirdCall#init
     */
    public static void authenticate(AuthenticateParams params, AuthenticateHandler handler) {
        // With null params the user id is logged as empty. The null itself is reported to the
        // handler by the instance.
        Logger.i("[SendBirdCall] authenticate" +
                "(userId: " + (params != null ? params.mUserId : "") + ")");
        // Passes the app id held in this class. setTestAppId can change it without rebuilding the
        // instance or its hosts.
        SendBirdCall.getInstance().authenticate(sAppId, params, handler);
    }

    /**
     * @deprecated Use {@link #deauthenticate(CompletionHandler)}
     */
    @Deprecated
    public static void deauthenticate(String pushToken, CompletionHandler handler) {
        Logger.w("[SendBirdCall][@Deprecated] deauthenticate() with pushToken");
        SendBirdCall.getInstance().deauthenticate(pushToken, handler);
    }

    /**
     * Un-authenticates the current signed user from SendBird Server. This method is an async method and result is returned by {@link CompletionHandler#onResult(SendBirdException)}<br/>
     * <per>
     *     All calls are ended and the connection for call services is closed, so the current user will not get any notifications about calls until the next time authentication is made.
     *     <br/>This method should be called when the current user signs out <b>ONLY</b>.
     * </per>
     *
     * @param handler CompletionHandler to get notified when un-authentication request has finished
     */
    public static void deauthenticate(CompletionHandler handler) {
        Logger.i("[SendBirdCall] deauthenticate()");
        // A null push token skips unregistration and goes straight to ending calls and dropping
        // the session.
        SendBirdCall.getInstance().deauthenticate(null, handler);
    }

    /**
     * Retrieves the current user instance who is currently authenticated to SendBird server.<br/>
     *
     * @return An User instance who is currently authenticated. Returns null if not authenticated
     * @see #authenticate
     */
    public static User getCurrentUser() {
        return SendBirdCall.getInstance().getCurrentUser();
    }

    /**
     * Register push token of device to SendBird server so that incoming calls can be received.
     *
     * @param pushToken Push token assigned to your firebase projects
     * @param unique Prohibit duplication of push tokens
     * @param handler Handler to get notified when the request has finished
     */
    public static void registerPushToken(String pushToken, boolean unique, CompletionHandler handler) {
        Logger.i("[SendBirdCall] registerPushToken" +
                "(pushToken: " + pushToken +
                ", unique: " + unique + ")");
        SendBirdCall.getInstance().registerPushToken(pushToken, unique, handler);
    }

    /**
     * Unregister push token of device from SendBird server to avoid incoming call push notifications.
     *
     * @param pushToken Push token assigned to your firebase projects
     * @param handler Handler to get notified when the request has finished
     */
    public static void unregisterPushToken(String pushToken, CompletionHandler handler) {
        Logger.i("[SendBirdCall] unregisterPushToken" +
                "(pushToken: " + pushToken + ")");
        SendBirdCall.getInstance().unregisterPushToken(pushToken, handler);
    }

    /**
     * Unregister all the push token of current user from SendBird server to avoid incoming call push notifications.
     *
     * @param handler Handler to get notified when the request has finished
     */
    public static void unregisterAllPushTokens(CompletionHandler handler) {
        Logger.i("[SendBirdCall] unregisterAllPushTokens()");
        SendBirdCall.getInstance().unregisterAllPushTokens(handler);
    }

    /**
     * Adds a SendBirdCallListener.
     *
     * @param identifier A identifier that is associated with the listener. This uniquely identifies the listener to prevent duplication
     * @param listener A listener to receive incoming calls and their events
     */
    public static void addListener(String identifier, SendBirdCallListener listener) {
        Logger.d("[SendBirdCall] addListener(" + identifier +")");
        SendBirdCall.getInstance().addListener(identifier, listener);
    }

    /**
     * Removes the SendBirdCallListener associated with the identifier.
     *
     * @param identifier A identifier of the listener to remove
     * @return The listener associated with the identifier. null if there is no listener associated with the identifier
     */
    public static SendBirdCallListener removeListener(String identifier) {
        Logger.d("[SendBirdCall] removeListener(" + identifier +")");
        // A null or empty identifier returns null before getInstance, so this path does not throw
        // even before init.
        if (identifier == null || identifier.length() == 0) {
            return null;
        }
        return SendBirdCall.getInstance().removeListener(identifier);
    }

    /**
     * Removes all the SendBirdCallListeners.
     */
    public static void removeAllListeners() {
        Logger.d("[SendBirdCall] removeAllListeners()");
        SendBirdCall.getInstance().removeAllListener();
    }

    /**
     * Dials to a specific callee user(1:1 call). This is async method and result is returned by {@link DialHandler}
     * <p>A new {@link DirectCall} instance is created internally in SDK each time this dialing is successful and returned through handler callback.
     *         SDK returns DialHandler with error otherwise</p>
     *
     * @param params Dial parameters ({@link DialParams} contains callee user id & two call attributes - isVideoCall and callOptions({@link CallOptions}))
     * @param handler Handler that can be notified when dialing is completed
     * @return A new {@link DirectCall} instance which can be referred to anytime(as long as this call is not ended) to make actions. null if no authentication has been made or the parameters are invalid
     * @see DirectCall
     * @see #authenticate
     */
    public static DirectCall dial(DialParams params, DialHandler handler) {
        Logger.i("[SendBirdCall] dial()");
        // On any validation failure this returns null, and the error is posted to the handler.
        return SendBirdCall.getInstance().dial(params, handler);
    }

    /**
     * Handles the data sent from Firebase Cloud Messaging(FCM).<br/>
     * This method internally interprets FCM data to handle incoming calls.<br/>
     *
     * @param data Data sent from Firebase Cloud Messaging(FCM)
     * @return whether the FCM data contained a {@link SendBirdCall} payload.
     */
    public static boolean handleFirebaseMessageData(Map<String, String> data) {
        Logger.i("[SendBirdCall] handleFirebaseMessageData()");
        // Returns true whenever the map carries the sendbird_call key, even if the payload cannot
        // be parsed or is meant for another client.
        return SendBirdCall.getInstance().handleFirebaseMessageData(data);
    }

    /**
     * Handles the data sent from Webhook connector.<br/>
     *
     * @param data Data sent from Webhook connector
     * @return whether {@link SendBirdCall} object has successfully handled the Webhook data.
     */
    public static boolean handleWebhookCommand(String data) {
        Logger.i("[SendBirdCall] handleWebhookCommand()");
        // Returns false on a missing key or unparsable input.
        return SendBirdCall.getInstance().handleWebhookCommand(data);
    }

    /**
     * Retrieves the call instance using callId.
     *
     * @param callId Id of call
     * @return DirectCall instance associated with callId. Returns null if there is no Call associated with callId
     */
    public static DirectCall getCall(String callId) {
        Logger.d("[SendBirdCall] getCall(callId: " + callId + ")");
        return SendBirdCall.getInstance().getCall(callId);
    }

    /**
     * Creates a {@link DirectCallLogListQuery} instance that is used to retrieve a list of direct call logs that meets certain conditions
     * <per>
     *     <br/>Means to get direct call log instance is retrieved by DirectCallLogListQuery
     * </per>
     *
     * @param params Parameters to get the direct call logs ({@link DirectCallLogListQuery.Params})
     * @return Instance of DirectCallLogListQuery for retrieving direct call log list and other methods
     * @see DirectCallLogListQuery
     * @see DirectCallLog
     */
    public static DirectCallLogListQuery createDirectCallLogListQuery(DirectCallLogListQuery.Params params) {
        Logger.d("[SendBirdCall] createDirectCallLogListQuery()");
        return SendBirdCall.getInstance().createDirectCallLogListQuery(params);
    }

    /**
     * Try to update user-defined keys and their values on {@link DirectCallLog#customItems} in the server.
     *
     * @param callId        The id of the call in which customItems will be updated
     * @param customItems   customItems that will be set on {@link DirectCallLog}
     * @param handler       {@link CustomItemsHandler}
     * @see CustomItemsHandler
     */
    public static void updateCustomItems(String callId, Map<String, String> customItems, CustomItemsHandler handler) {
        SendBirdCall.getInstance().updateCustomItems(callId, customItems, handler);
    }

    /**
     * Try to delete user-defined keys and their values on {@link DirectCallLog#customItems} in the server.
     *
     * @param callId The id of the call in which customItems will be deleted
     * @param keys customItems(keys) that will be deleted from {@link DirectCallLog}
     * @param handler {@link CustomItemsHandler}
     * @see CustomItemsHandler
     */
    public static void deleteCustomItems(String callId, Set<String> keys, CustomItemsHandler handler) {
        SendBirdCall.getInstance().deleteCustomItems(callId, keys, handler);
    }

    /**
     * Try to delete all user-defined keys and their values on {@link DirectCallLog#customItems} in the server.
     *
     * @param callId The id of the call  in which customItems will be deleted
     * @param handler {@link CustomItemsHandler}
     * @see CustomItemsHandler
     */
    public static void deleteAllCustomItems(String callId, CustomItemsHandler handler) {
        SendBirdCall.getInstance().deleteAllCustomItems(callId, handler);
    }

    /**
     * Gets the number of ongoing calls that haven't been ended
     * @return number of ongoing calls that haven't been ended
     */
    public static int getOngoingCallCount() {
        return SendBirdCall.getInstance().getOngoingCallCount();
    }

    /**
     * Changes only the id passed to authenticate. Hosts and clients built by init keep the earlier
     * app id.
     */
    static void setTestAppId(String appId) {
        SendBirdCall.sAppId = appId;
    }
}
