package com.sendbird.call;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sendbird.call.handler.AuthenticateHandler;
import com.sendbird.call.handler.CompletionHandler;
import com.sendbird.call.handler.DialHandler;
import com.sendbird.call.handler.SendBirdCallListener;

import java.util.Map;

/**
 * Defines interfaces for SendBirdCall SDK methods and it's main instance.
 * 
 * An application should call
 *
 * <pre>
 * SendBirdCall.{@link SendBirdCall#init(Context, String) init}(), set {@link SendBirdCallListener} and {@link SendBirdCall#authenticate(AuthenticateParams, AuthenticateHandler)}.
 * </pre>
 */
public class SendBirdCall {
    enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH,
        NONE
    }

    /**
     * Class for setting options for the application using the SendBirdCall.
     * A call to {@link Options#setThreadOption(ThreadOption, Handler)}.
     * <p>
     * To set the application to process all the event callbacks on the UI thread.
     * <pre>
     * SendBirdCall.{@link Options#setThreadOption(ThreadOption, Handler) Options.setThreadOption}
     * (SendBirdCall.Options.ThreadOption.UI_THREAD, null);
     * </pre>
     * </p>
     *
     * <p>
     * A call to {@link Options#setThreadOption(ThreadOption, Handler)}.
     * </p>
     * <p>
     * To set the application to process all the event callbacks on a specific handler thread.
     * <pre>
     * Handler handler = new Handler(HandlerThread("your-handler-thread").getLooper()));
     * SendBirdCall.{@link Options#setThreadOption(ThreadOption, Handler) Options.setThreadOption}
     * (SendBirdCall.Options.ThreadOption.HANDLER, handler);
     * </pre>
     *
     * If threadOption is not specified, UI_THREAD is used. Passing null keeps the current setting.
     * </p>
     */
    public static class Options {
        /**
         * Denotes the type of the thread option.
         */
        public enum ThreadOption {
            /**
             * Sets to process all the event callbacks on the UI thread. The default option.
             */
            UI_THREAD,

            /**
             * Sets to process all the event callbacks on a specific handler thread.
             */
            HANDLER
        }

        /**
         * Read on every dispatch by runOnThreadOption, so a change applies only to callbacks
         * posted after it. Runnables already queued stay on the thread they were posted to.
         */
        static ThreadOption mThreadOption = ThreadOption.UI_THREAD;
        static Handler mHandlerForThreadOption;

        /**
         * Sets an option for the application to process all event callbacks on a specific thread.
         *
         * @param threadOption The type of the option for which thread to process the event callbacks on.
         * @param handler Only applied when {@link SendBirdCall.Options.ThreadOption#HANDLER}. A Handler to use for running all event callbacks.
         */
        public static void setThreadOption(ThreadOption threadOption, Handler handler) {
            // A null option leaves both fields unchanged. Choosing UI_THREAD keeps the stored
            // handler but leaves it unused. Each HANDLER call overwrites the handler with its
            // argument, null included.
            if (threadOption != null) {
                mThreadOption = threadOption;
                if (threadOption == ThreadOption.HANDLER) {
                    mHandlerForThreadOption = handler;
                }
            }
        }
    }

    /**
     * Shared instance, created by the first successful init() and never cleared in this class. It
     * is reached through synchronized methods.
     */
    private static SendBirdCallMain sInstance;
    /**
     * Bound to the main looper when the class loads, so UI_THREAD callbacks reach the main thread
     * whichever thread triggered them.
     */
    private static final Handler sUIThreadHandler = new Handler(Looper.getMainLooper());

    private static final String VERSION = "0.6.0";

    /**
     * Stays empty until init() succeeds. authenticate() passes it on, and SendBirdCallMain rejects
     * an empty app ID with INVALID_PARAMETER.
     */
    private static String sAppId = "";

    public static final int LOGGER_NONE = 0;
    public static final int LOGGER_ERROR = 1;

    /**
     * Set logger level for debugging.
     *
     * @param level The logger level.
     *              {@link SendBirdCall#LOGGER_NONE}: No logs
     *              {@link SendBirdCall#LOGGER_ERROR}: Logs error logs only
     */
    public static void setLoggerLevel(int level) {
        // Stored as given, with no range check against the LOGGER_ constants.
        Logger.sLevel = level;
    }

    /**
     * Gets the current version of SendBirdCall.
     */
    public static String getSdkVersion() {
        return VERSION;
    }

    /**
     * Gets the ID of the current SendBirdCall application.
     * Set by calling {@link SendBirdCall#init(Context, String)}.
     *
     * @return String: The ID of the current SendBirdCall application.
     */
    public static String getApplicationId() {
        return sAppId;
    }

    /**
     * Initializes the SendBirdCall application. To start calls, An application should authenticate to SendBird server with a call to {@link SendBirdCall#authenticate(AuthenticateParams, AuthenticateHandler)}.
     * Set {@link SendBirdCallListener}
     *
     * To unregister the push token and its SendBird User session, use {@link SendBirdCall#deauthenticate(String, CompletionHandler)}
     * before calling {@code init()} (this clears the previous SendBird User session) to initialize SendBirdCall for another SendBird user.
     *
     * @param context The current context to be used by SendBirdCall
     * @param appId The SendBird application ID to be used by SendBirdCall
     */
    public static synchronized boolean init(Context context, String appId) {
        // Returns true only when a new instance was built or the app ID changed. Repeating the
        // call with the same app ID does nothing and returns false, even with a different context.
        Logger.d("[SendBirdCall] init(appId: " + appId + ")");

        // Null or empty input fails before any state is touched, so an existing instance is left
        // as it was.
        if (context == null || appId == null || appId.length() == 0) {
            Logger.e("[SendBirdCall] init() failed.");
            return false;
        }

        if (sInstance == null) {
            sAppId = appId;
            sInstance = new SendBirdCallMain(context, appId);

            return true;
        } else if (!sAppId.equals(appId)) {
            // Switching app IDs first ends all calls, destroys the command sender and clears the
            // user. Only then does the instance rebuild its clients for the new app's hosts.
            sAppId = appId;
            sInstance.deauthenticate();
            sInstance.init(context, appId);

            return true;
        }

        return false;
    }

    /**
     * Rebuilds the existing instance's clients from its stored context and app ID. Does nothing
     * before the first successful init().
     */
    private static synchronized void init() {
        Logger.d("[SendBirdCall] init()");

        if (sInstance != null) {
            sInstance.init();
        }
    }

    /**
     * Authenticates the SendBird application server to SDK. User session for SDK usage will be issued.
     * Preferred start point of SDK usage. deauthenticate can be called to close user session and connection to server.
     *
     * @param params Parameters defined in the {@link AuthenticateParams} class
     * @param handler The callback handler that will be called when authentication completes.
     */
    public static void authenticate(AuthenticateParams params, AuthenticateHandler handler) {
        // params may be null here. The log avoids dereferencing it, and SendBirdCallMain then
        // reports INVALID_PARAMETER through the handler.
        Logger.d("[SendBirdCall] authenticate(userId: " + ((params != null) ? params.mUserId : "") + ")");

        getInstance().authenticate(sAppId, params, handler);
    }

    /**
     * Deauthenticates a session to SDK and bring all the states to onInitialize state. Use this when you need to re-authenticate to SDK.
     *
     * @param pushToken Unregisters the push token for the session.
     * @param handler The callback handler that will be called when deauthentication completes.
     */
    public static void deauthenticate(String pushToken, CompletionHandler handler) {
        Logger.d("[SendBirdCall] deauthenticate()");

        getInstance().deauthenticate(pushToken, handler);
    }

    /**
     * Gets current user account with user id string.
     * @return User object
     */
    public static User getCurrentUser() {
        return getInstance().getCurrentUser();
    }

    /**
     * Registers the given push token to SendBird server.
     *
     * @param pushToken The push token to be updated
     * @param unique Set to true if the same push token shouldn't be used between different users.
     * @param handler The callback handler to be called on token update
     */
    public static void registerPushToken(String pushToken, boolean unique, CompletionHandler handler) {
        Logger.d("[SendBirdCall] registerPushToken(pushToken: " + pushToken + ", unique: " + unique + ")");

        getInstance().registerPushToken(pushToken, unique, handler);
    }

    /**
     * Removes the given push token from the SendBirdCall server.
     *
     * @param pushToken The push token to be removed
     * @param handler The callback handler to be called on unregister push token
     */
    public static void unregisterPushToken(String pushToken, CompletionHandler handler) {
        Logger.d("[SendBirdCall] unregisterPushToken(pushToken: " + pushToken + ")");

        getInstance().unregisterPushToken(pushToken, handler);
    }

    /**
     * Removes all the push tokens that belong to the current user registered to the SendBirdCall server.
     * Call this before {@link #deauthenticate(String, CompletionHandler)} if you need to clear any push notifications belonged to the current user.
     *
     * @param handler The callback handler to be called on unregister all push token
     */
    public static void unregisterAllPushTokens(CompletionHandler handler) {
        Logger.d("[SendBirdCall] unregisterAllPushTokens()");

        getInstance().unregisterAllPushTokens(handler);
    }

    /**
     * Adds a handler for SendBirdCallListener which handles automatic event process
     * before & after UserActivity when authenticating and handling incoming calls.
     *
     * @param key The unique identifier of the listener to distinguish multiple listeners. The listener isn't added if this is null or empty.
     * @param listener The listener to be added
     */
    public static void addListener(String key, SendBirdCallListener listener) {
        Logger.d("[SendBirdCall] addListener(" + key + ")");

        getInstance().addListener(key, listener);
    }

    /**
     * Removes a handler for SendBirdCallListener specified by the handler key added with
     * {@link #addListener(String, SendBirdCallListener)}.
     *
     * @param key A key for specific {@link SendBirdCallListener}.
     */
    public static SendBirdCallListener removeListener(String key) {
        Logger.d("[SendBirdCall] removeListener(" + key + ")");

        // Checked before getInstance(), so a null or empty key returns null rather than throwing,
        // even when init() has not succeeded.
        if (key == null || key.length() == 0) return null;

        return getInstance().removeListener(key);
    }

    /**
     * Removes all handlers for the specified SendBirdCallListener added with
     * {@link #addListener(String, SendBirdCallListener)}.
     */
    public static void removeAllListeners() {
        Logger.d("[SendBirdCall] removeAllListeners()");

        getInstance().removeAllListener();
    }

    /**
     * The {@link DirectCall} instance for accessing the details of the direct call.
     * This comes with {@link DialHandler#onResult(DirectCall, SendBirdException) DialHandler.onResult(DirectCall, SendBirdException)} upon dialing a direct call.
     *
     * @param calleeId      Unique identity of the callee (organized by a dashboard). You are free to use any IDs following our general rules.
     * @param isVideoCall   Set to `true` for dialing a video call. Note that video call is not supported, yet.
     * @param callOptions   Options for the call.
     * @param dialHandler   The callback handler that will be called when dial a direct call completes.
     */
    public static DirectCall dial(String calleeId, boolean isVideoCall, CallOptions callOptions, DialHandler dialHandler) {
        Logger.d("[SendBirdCall] dial()");

        return getInstance().dial(calleeId, isVideoCall, callOptions, dialHandler);
    }

    /**
     * Processes a payload of push notification from FCM (Firebase Cloud Messaging).
     * In order to receive SendBirdCallListener event when the app is in sleep or killed state,
     * the passed payload should have data that can be processed by SendBirdCall which is constructed from SendBirdCall SDK's backend server before the push notification is sent.
     *
     * @param data The payload from the FirebaseMessage instance of a push notification (Push.data)
     * @return True if the payload contains SendBirdCall data, false otherwise.
     */
    public static boolean handleFirebaseMessageData(Map<String, String> data) {
        Logger.d("[SendBirdCall] handleFirebaseMessageData()");

        return getInstance().handleFirebaseMessageData(data);
    }

    /**
     * Gets a {@link DirectCall} object by {@code callId}.
     * This can be helpful to get a {@link DirectCall} object of a {@link DirectCallLog} on call hitory.
     *
     * @param callId A call ID for Call Management.
     * @return The DirectCall object that has desired property values or null.
     */
    public static DirectCall getCall(String callId) {
        Logger.d("[SendBirdCall] getCall(callId: " + callId + ")");

        return getInstance().getCall(callId);
    }

    /**
     * Retrieves a list of call logs corresponding to the given parameters.
     *
     * @param params The parameters
     * @see DirectCallLogListQuery.Params
     */
    public static DirectCallLogListQuery createDirectCallLogListQuery(DirectCallLogListQuery.Params params) {
        Logger.d("[SendBirdCall] createDirectCallLogListQuery()");

        return getInstance().createDirectCallLogListQuery(params);
    }

    /*********************************** PACKAGE-PRIVATE METHODS ***********************************/

    static void setAppId(String appId) {
        sAppId = appId;
    }

    /**
     * Everything except the options, logger level, version and app ID getters comes through here.
     * Those calls throw an unchecked RuntimeException until init() succeeds.
     */
    static synchronized SendBirdCallMain getInstance() {
        if (sInstance == null) {
            Logger.e("[SendBirdCall] SendBirdCall instance hasn't been initialized. Try init().");

            throw SendBirdException.getInitRuntimeException();
        }

        return sInstance;
    }

    /**
     * Null runnables are dropped. With HANDLER selected and no handler stored, the runnable is not
     * run at all, so HANDLER needs a non-null handler.
     */
    static void runOnThreadOption(Runnable runnable) {
        if (runnable == null) return;
        switch (Options.mThreadOption) {
            case UI_THREAD:
            default:
                runOnUIThread(runnable);
                break;
            case HANDLER:
                if (Options.mHandlerForThreadOption != null) {
                    Options.mHandlerForThreadOption.post(runnable);
                }
                break;
        }
    }

    static void runOnUIThread(Runnable runnable) {
        // Handler.post always queues, so callbacks never run inside the caller's stack, even when
        // the caller is already on the main thread.
        sUIThreadHandler.post(runnable);
    }
}
