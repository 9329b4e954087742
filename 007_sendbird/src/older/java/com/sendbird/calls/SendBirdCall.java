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
 * Main class of SendBird Call.
 */
public class SendBirdCall {

    /**
     * Returned unchanged by getSdkVersion.
     */
    private static final String VERSION = "1.0.1";
    public static final int LOGGER_NONE = 0;
    public static final int LOGGER_ERROR = 1;

    private static String sAppId = "";
    private static SendBirdCallMain sInstance;
    /**
     * Bound to the main looper when the class loads, so runOnUIThread posts to the main thread
     * whichever thread calls it.
     */
    private static final Handler sUIThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * These settings are static and shared by every caller.
     */
    public static class Options {
        public enum ThreadOption {
            UI_THREAD, HANDLER
        }

        static ThreadOption mThreadOption = ThreadOption.UI_THREAD;
        static Handler mHandlerForThreadOption;

        /**
         * Sets the thread on which the handlers of asynchronous methods are called.
         *
         * * {@link ThreadOption#UI_THREAD} (default) runs the handlers on the UI thread.
         * * {@link ThreadOption#HANDLER} runs the handlers on the assigned handler's thread.
         *
         * @param threadOption the selected thread option; ignored if null
         * @param handler if threadOption is set as {@link ThreadOption#HANDLER},
         *                this operates on the specified thread
         */
        public static void setThreadOption(ThreadOption threadOption, Handler handler) {
            // A null option leaves the current setting unchanged. The handler is stored only for
            // HANDLER. Choosing UI_THREAD later keeps the stored handler but no longer uses it.
            if (threadOption != null) {
                mThreadOption = threadOption;
                if (threadOption == ThreadOption.HANDLER) {
                    mHandlerForThreadOption = handler;
                }
            }
        }
    }

    /**
     * Dispatches callbacks according to Options. A null runnable is ignored. With HANDLER chosen
     * and no handler set, the runnable is dropped and never runs.
     */
    static void runOnThreadOption(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        switch (Options.mThreadOption) {
            case HANDLER:
                if (Options.mHandlerForThreadOption != null) {
                    Options.mHandlerForThreadOption.post(runnable);
                }
                break;
            default:
                // UI_THREAD posts to the main thread even when the caller is already on it, so the
                // callback never runs synchronously.
                runOnUIThread(runnable);
                break;
        }
    }

    static void runOnUIThread(Runnable runnable) {
        sUIThreadHandler.post(runnable);
    }

    /**
     * Most public methods go through here and throw a runtime exception until init has succeeded.
     * The exceptions are getSdkVersion, getApplicationId, setLoggerLevel, init, and removeListener
     * with an empty id.
     */
    static synchronized SendBirdCallMain getInstance() {
        if (sInstance == null) {
            Logger.e("[SendBirdCall] SendBirdCall instance hasn't been initialized. Try init().");
            throw SendBirdException.getInitRuntimeException();
        }
        return sInstance;
    }

    /**
     * Returns the version of SendBird Call for Android
     */
    public static String getSdkVersion() {
        return VERSION;
    }

    /**
     * Gets the application ID which was set by {@link #init(Context, String)}
     *
     * @return application ID
     */
    public static String getApplicationId() {
        // Returns "" until init succeeds.
        return sAppId;
    }

    /**
     * Sets the level of log informative messages are recorded.
     *
     * @param level can be {@link #LOGGER_NONE} or {@link #LOGGER_ERROR}
     */
    public static void setLoggerLevel(int level) {
        // Stored as given with no range check.
        Logger.sLevel = level;
    }

    /**
     * Initializes the SendBird Call.<br/>
     * If the application ID changes between initialization, the SendBird Call instance is being reset.
     *
     * @param context context
     * @param appId application ID
     * @return false if context is null or appId is null or empty, true otherwise
     */
    public static synchronized boolean init(Context context, String appId) {
        Logger.d("[SendBirdCall] init(appId: " + appId + ")");

        // Rejected arguments leave any existing instance and app id untouched.
        if (context == null || appId == null || appId.length() == 0) {
            Logger.e("[SendBirdCall] init() failed.");
            return false;
        }

        // The first successful call creates the instance. sAppId then already matches, so the
        // reset below is skipped.
        if (sInstance == null) {
            sAppId = appId;
            sInstance = new SendBirdCallMain(context, appId);
        }

        // Calling again with the same id does nothing. A different id first deauthenticates the
        // current user, then reinitialises the existing instance instead of creating a new one.
        if (!sAppId.equals(appId)) {
            sAppId = appId;
            sInstance.deauthenticate(null);
            sInstance.init(context, appId);
        }

        return true;
    }

    //region callback
    private static synchronized void init() {
        // Does nothing before the public init has created an instance.
        Logger.d("[SendBirdCall] init()");

        if (sInstance != null) {
            sInstance.init();
        }
    }
    //endregion

    //region authentication
    /**
     * Authenticates a user with the specified {@link AuthenticateParams} for SendBirdCall service.
     *
     * @param params the parameters required for authentication of a user for SendBirdCall service
     * @param handler the callback to be called after authentication of a user for SendBirdCall service
     */
    public static void authenticate(AuthenticateParams params, AuthenticateHandler handler) {
        Logger.d("[SendBirdCall] authenticate(userId: " + (params != null ? params.mUserId : "") + ")");

        // Authenticates against the app id from the last successful init.
        getInstance().authenticate(sAppId, params, handler);
    }

    /**
     * Deauthenticates the current user of SendBirdCall service.
     *
     * @param pushToken   the push token
     * @param handler the callback to be called after deauthenticate
     */
    public static void deauthenticate(String pushToken, CompletionHandler handler) {
        Logger.d("[SendBirdCall] deauthenticate()");

        getInstance().deauthenticate(pushToken, handler);
    }

    /**
     * Returns an instance of {@link User} currently being used
     * @return the current user
     */
    public static User getCurrentUser() {
        return getInstance().getCurrentUser();
    }
    //endregion

    //region push token
    /**
     * Registers a push token.<br/>
     *
     * @param pushToken the push token to be registered
     * @param unique whether the push token should be registered as unique
     * @param handler the callback to be called after registering push token has been completed
     */
    public static void registerPushToken(String pushToken, boolean unique, CompletionHandler handler) {
        Logger.d("[SendBirdCall] registerPushToken(pushToken: " + pushToken + ", unique: " + unique + ")");

        getInstance().registerPushToken(pushToken, unique, handler);
    }

    /**
     * Unregisters the given push token.
     *
     * @param pushToken   the push token to unregister
     * @param handler the callback to be called after unregister push token has been completed
     */
    public static void unregisterPushToken(String pushToken, CompletionHandler handler) {
        Logger.d("[SendBirdCall] unregisterPushToken(pushToken: " + pushToken + ")");

        getInstance().unregisterPushToken(pushToken, handler);
    }

    /**
     * Unregisters all push tokens.
     *
     * @param handler the callback to be called after unregister push token has been completed
     */
    public static void unregisterAllPushTokens(CompletionHandler handler) {
        Logger.d("[SendBirdCall] unregisterAllPushTokens()");

        getInstance().unregisterAllPushTokens(handler);
    }
    //endregion

    //region SendBirdCallListener

    /**
     * Adds the listener interface to get notified when something happened to the calls.
     * @param identifier the identifier to be used as a parameter in {@link #removeListener(String)}
     * @param listener the listener interface for receiving SendBirdCall events
     */
    public static void addListener(String identifier, SendBirdCallListener listener) {
        Logger.d("[SendBirdCall] addListener(" + identifier + ")");

        getInstance().addListener(identifier, listener);
    }

    /**
     * Removes the listener interface matched with the identifier param in receiving SendBirdCall events.
     * @param identifier the identifier (which was used as a parameter in {@link #addListener(String, SendBirdCallListener)})
     * @return SendBirdCallListener matched with the identifier, or null if the identifier is null or empty
     */
    public static SendBirdCallListener removeListener(String identifier) {
        Logger.d("[SendBirdCall] removeListener(" + identifier + ")");

        // Checked before getInstance, so a null or empty id returns null without throwing, even
        // before init.
        if (identifier == null || identifier.length() == 0) {
            return null;
        }
        return getInstance().removeListener(identifier);
    }

    /**
     * Removes all listener interfaces in receiving SendBirdCall events.
     */
    public static void removeAllListeners() {
        Logger.d("[SendBirdCall] removeAllListeners()");

        getInstance().removeAllListener();
    }
    //endregion

    //region DirectCall
    public static DirectCall dial(DialParams params, DialHandler handler) {
        Logger.d("[SendBirdCall] dial()");

        return getInstance().dial(params, handler);
    }

    public static boolean handleFirebaseMessageData(Map<String, String> data) {
        Logger.d("[SendBirdCall] handleFirebaseMessageData()");

        return getInstance().handleFirebaseMessageData(data);
    }

    public static DirectCall getCall(String callId) {
        Logger.d("[SendBirdCall] getCall(callId: " + callId + ")");

        return getInstance().getCall(callId);
    }
    //endregion

    //region DirectCallLog
    public static DirectCallLogListQuery createDirectCallLogListQuery(DirectCallLogListQuery.Params params) {
        Logger.d("[SendBirdCall] createDirectCallLogListQuery()");

        return getInstance().createDirectCallLogListQuery(params);
    }
    //endregion

    //region custom data
    public static void updateCustomItems(String callId, Map<String, String> customItems, CustomItemsHandler handler) {
        getInstance().updateCustomItems(callId, customItems, handler);
    }

    public static void deleteCustomItems(String callId, Set<String> customItemKeys, CustomItemsHandler handler) {
        getInstance().deleteCustomItems(callId, customItemKeys, handler);
    }

    public static void deleteAllCustomItems(String callId, CustomItemsHandler handler) {
        getInstance().deleteAllCustomItems(callId, handler);
    }
    //endregion

    /**
     * For testing
     */
    static void setTestAppId(String testAppId) {
        // Changes only the stored id and leaves the instance alone. A later init with another id
        // then takes the reset path.
        sAppId = testAppId;
    }
}
