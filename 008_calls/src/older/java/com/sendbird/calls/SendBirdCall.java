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
 * SendBird SDK 자원 관리
 */
public class SendBirdCall {
    private final static String VERSION = "1.0.0";

    private static String sAppId = "";

    private static SendBirdCallMain sInstance;

    /**
     * Bound to the main looper when the class loads, so posts reach the UI thread no matter which
     * thread first touches SendBirdCall.
     */
    private final static Handler sUIThreadHandler = new Handler(Looper.getMainLooper());

    public final static int LOGGER_NONE = 0;
    public final static int LOGGER_ERROR = 1;

    /**
     * 옵션
     */
    public static class Options {
        /**
         * {@link ThreadOption#HANDLER}일때 이벤트를 보낼 핸들러.<br>
         * 이 핸들러는 setThreadOption(...)를 호출할 때 지정됩니다.
         * <p>
         * <note>
         * 이 핸들러는 {@link ThreadOption}이 {@link ThreadOption#HANDLER}으로 설정되었을 때만 사용됩니다.
         * </note>
         */
        static Handler mHandlerForThreadOption = null;

        /**
         * 이벤트 전달에 사용되는 쓰레드 옵션입니다.<br>
         * 기본값은 {@link ThreadOption#UI_THREAD}입니다.
         * <p>
         * <note>
         * 또한 옵션이 {@link ThreadOption#HANDLER}에 있는 경우 {@link #mHandlerForThreadOption}를 지정해야 합니다.
         * 지정방법은 {@link Options#setThreadOption(ThreadOption, Handler)}를 참조하세요.
         * </note>
         *
         * @see Options
         */
        static ThreadOption mThreadOption = ThreadOption.UI_THREAD;

        /**
         * 쓰레드 옵션을 설정합니다.<br>
         * {@link ThreadOption#HANDLER}일때는 핸들러도 함께 설정됩니다. {@code newThreadOption}가 {@code null}이면 아무것도 바뀌지 않습니다.
         *
         * @param newThreadOption {@link ThreadOption} 옵션
         * @param handler         {@code newThreadOption}가 {@link ThreadOption#HANDLER}일때 이벤트가 전달될 핸들러.
         */
        public static void setThreadOption(ThreadOption newThreadOption, Handler handler) {
            // A null option leaves both fields as they are. Switching back to UI_THREAD keeps the
            // earlier handler. Choosing HANDLER with a null handler clears it, and later events
            // are then dropped.
            if (newThreadOption != null) {
                mThreadOption = newThreadOption;
                if (mThreadOption == ThreadOption.HANDLER) {
                    mHandlerForThreadOption = handler;
                }
            }
        }

        /**
         * 메서드의 스레드를 선택합니다.
         */
        public enum ThreadOption {
            /**
             * 이 값은 메인 UI 스레드에서 동작합니다.
             */
            UI_THREAD,

            /**
             * 사용자가 설정한 핸들러에서 실행됩니다.
             */
            HANDLER,
        }
    }

    /**
     * Delivers a runnable on the thread chosen in Options. A null runnable is ignored. With
     * HANDLER selected and no handler stored, the runnable is dropped and never runs. It does not
     * fall back to the UI thread.
     */
    static void runOnThreadOption(Runnable runnable) {
        if (runnable == null) return;

        switch (SendBirdCall.Options.mThreadOption) {
            case HANDLER: {
                if (Options.mHandlerForThreadOption != null) {
                    Options.mHandlerForThreadOption.post(runnable);
                }
                break;
            }
            // The default label sits on the UI_THREAD case, so any option without its own case is
            // delivered on the main thread.
            default:
            case UI_THREAD: {
                runOnUIThread(runnable);
                break;
            }
        }
    }

    /**
     * This always posts, even when the caller is already on the main thread, so the runnable runs
     * on a later loop pass and never inline.
     */
    static void runOnUIThread(Runnable runnable) {
        sUIThreadHandler.post(runnable);
    }

    /**
     * Every public call except getSdkVersion, getApplicationId, setLoggerLevel and removeListener
     * with an empty key goes through here. Before a successful init() they throw a runtime
     * exception instead of returning null.
     */
    static synchronized SendBirdCallMain getInstance() {
        if (sInstance == null) {
            Logger.e("[SendBirdCall] SendBirdCall instance hasn't been initialized. Try init().");
            throw SendBirdException.getInitRuntimeException();
        }
        return sInstance;
    }

    /**
     * SDK 버전을 가져옵니다.
     *
     * @return SDK 버전
     */
    public static String getSdkVersion() {
        return VERSION;
    }

    /**
     * {@link #init(Context, String)}를 호출할 때 사용된 Application ID를 반환합니다.
     *
     * @return Application ID
     */
    public static String getApplicationId() {
        // Returns the initial value until init(Context, String) succeeds, or whatever setTestAppId
        // last stored.
        return sAppId;
    }

    /**
     * logger의 레벨을 설정합니다.
     * 레벨은 다음과 같습니다.
     * <p><ul>
     * <li>{@link SendBirdCall#LOGGER_NONE}: log 없음</li>
     * <li>{@link SendBirdCall#LOGGER_ERROR}: error log</li>
     * </ul></p>
     *
     * @param level 로그 레벨
     */
    public static void setLoggerLevel(int level) {
        // Any int is stored without a range check. Only LOGGER_NONE and LOGGER_ERROR are defined
        // here.
        Logger.sLevel = level;
    }

    /**
     * SendBirdCall SDK를 초기화합니다.
     * 다른 Application ID로 다시 호출하면 현재 인증을 해제하고 새 Application ID로 다시 초기화합니다.
     * 그리고 SendBirdCall SDK에 연결하기 위해서는 {@link #init(Context, String)}, {@link #authenticate(AuthenticateParams, AuthenticateHandler)}를 호출해야 합니다.
     *
     * @param context   {@link Context}
     * @param sendbirdAppId Application ID
     * @return 초기화가 성공하면 {@code true}, 그렇지 않은 경우 {@code false}를 반환합니다.
     */
    public static synchronized boolean init(Context context, String sendbirdAppId) {
        Logger.d("[SendBirdCall] init(appId: " + sendbirdAppId + ")");
        // The arguments are checked before anything is stored, so a failed call leaves the current
        // instance and app ID unchanged.
        if (context == null || sendbirdAppId == null || sendbirdAppId.length() == 0) {
            Logger.e("[SendBirdCall] init() failed.");
            return false;
        }
        // On the first call this stores the ID together with the new instance, so the mismatch
        // check below is false and no second init follows.
        if (sInstance == null) {
            sAppId = sendbirdAppId;
            sInstance = new SendBirdCallMain(context, sendbirdAppId);
        }
        // Calling again with the same ID is a no-op that returns true, and the new context is
        // ignored. Calling with a different ID first updates sAppId, then deauthenticates, then
        // reinitializes. The deauthentication has to come before init so the old session is
        // released before the instance switches to the new app.
        if (!sAppId.equals(sendbirdAppId)) {
            sAppId = sendbirdAppId;
            sInstance.deauthenticate(null);
            sInstance.init(context, sendbirdAppId);
        }
        return true;
    }

    /**
     * Does nothing when init(Context, String) has not yet created the instance. It shares the
     * class lock with getInstance() and the public init.
     */
    private static synchronized void init() {
        Logger.d("[SendBirdCall] init()");
        if (sInstance != null) {
            sInstance.init();
        }
    }

    /**
     * SendBird Call 서비스에 SDK 클라이언트를 인증합니다.
     * 성공적으로 인증하려면 AuthenticateParams 클래스를 매개 변수로 전달해야 합니다.
     *
     * @param params          SendBird Call 서비스에 인증하기 위한 AuthenticateParams class instance
     * @param authenticateHandler 인증이 끝났을 때 수신하는 콜백 리스너
     */
    public static void authenticate(AuthenticateParams params, AuthenticateHandler authenticateHandler) {
        Logger.d("[SendBirdCall] authenticate(userId: " + (params != null ? params.mUserId : "") + ")");
        // The app ID comes from sAppId at call time, so it always matches the ID of the latest
        // successful init.
        getInstance().authenticate(SendBirdCall.getApplicationId(), params, authenticateHandler);
    }

    /**
     * SendBird Call 서버에 인증된 클라이언트를 인증 해제합니다.
     *
     * @param pushToken       더 이상 push 알림을 받지 않을 push token.
     * @param completionHandler 작업이 완료되면 결과를 가져오는 콜백 핸들러입니다.
     */
    public static void deauthenticate(String pushToken, CompletionHandler completionHandler) {
        Logger.d("[SendBirdCall] deauthenticate()");
        getInstance().deauthenticate(pushToken, completionHandler);
    }

    /**
     * 현재 사용자를 반환합니다.
     *
     * @return 현재 사용자의 {@link User} 인스턴스입니다.
     */
    public static User getCurrentUser() {
        return getInstance().getCurrentUser();
    }

    /**
     * push token을 등록합니다.<br>
     * 일반적으로 {@link #authenticate(AuthenticateParams, AuthenticateHandler)} 후에 호출됩니다.
     *
     * @param pushToken push token
     * @param unique   push token이 app에 유일하다면
     * @param completionHandler  결과를 받을 핸들러
     */
    public static void registerPushToken(String pushToken, boolean unique, CompletionHandler completionHandler) {
        Logger.d("[SendBirdCall] registerPushToken(pushToken: " + pushToken + ", unique: " + unique + ")");
        getInstance().registerPushToken(pushToken, unique, completionHandler);
    }

    /**
     * SendBird Call 서버에 등록된 특정 푸시 토큰을 해제합니다.
     *
     * @param pushToken       SendBird Call 서버에 등록된 특정 푸시 토큰
     * @param completionHandler 작업이 완료되면 결과를 가져오는 콜백 핸들러입니다.
     */
    public static void unregisterPushToken(String pushToken, CompletionHandler completionHandler) {
        Logger.d("[SendBirdCall] unregisterPushToken(pushToken: " + pushToken + ")");
        getInstance().unregisterPushToken(pushToken, completionHandler);
    }

    /**
     * SendBird Call 서버에 등록된 모든 푸시 토큰을 해제합니다.
     *
     * @param completionHandler 작업이 완료되면 결과를 가져오는 콜백 핸들러입니다.
     */
    public static void unregisterAllPushTokens(CompletionHandler completionHandler) {
        Logger.d("[SendBirdCall] unregisterAllPushTokens()");
        getInstance().unregisterAllPushTokens(completionHandler);
    }

    /**
     * {@link SendBirdCallListener}를 추가합니다.
     *
     * @param key      listener와 연결된 키
     * @param listener Events를 받을 listener
     */
    public static void addListener(String key, SendBirdCallListener listener) {
        Logger.d("[SendBirdCall] addListener(" + key + ")");
        getInstance().addListener(key, listener);
    }

    /**
     * {@link SendBirdCallListener}를 제거합니다.
     *
     * @param key listener와 연결된 키
     * @return {@code key}에 해당하는 리스너가 있을 때 {@link SendBirdCallListener}, 그렇지 않은 경우 {@code null}을 반환합니다.
     */
    public static SendBirdCallListener removeListener(String key) {
        Logger.d("[SendBirdCall] removeListener(" + key + ")");
        // A null or empty key returns null before getInstance() runs, so this one call does not
        // throw before init.
        if (key == null || key.length() == 0) return null;

        return getInstance().removeListener(key);
    }

    /**
     * 모든{@link SendBirdCallListener}를 제거합니다.
     */
    public static void removeAllListeners() {
        Logger.d("[SendBirdCall] removeAllListeners()");
        getInstance().removeAllListener();
    }

    /**
     * DirectCall을 시작합니다.
     *
     * @param dialParams {@link DialParams} 인스턴스입니다.
     * @param handler    {@link DialHandler} 인스턴스입니다.
     * @return 시작된 {@link DirectCall} 인스턴스.
     */
    public static DirectCall dial(DialParams dialParams, DialHandler handler) {
        Logger.d("[SendBirdCall] dial()");
        return getInstance().dial(dialParams, handler);
    }

    /**
     * Firebase Cloud Messaging 서비스에서 메시지를 받을 때 호출합니다. {@code dataMessage} 사용을 권합니다.
     * 만약 this method가 {@code true}를 반환하면 {@code dataMessage}는 SendBird Call SDK가 처리합니다.
     * 그 외는 SendBird Call SDK가 처리하지 않습니다.
     * <code> {@link android.app.Service} 및 {@link com.google.firebase.messaging.FirebaseMessagingService}로 이 API를 사용하는 방법에 대한 예입니다.
     * <p>
     * <pre>public class DataMessageService extends FirebaseMessagingService {
     *     @Override
     *     public void onMessageReceived(RemoteMessage remoteMessage) {
     *         Map<String, String> dataMessage = remoteMessage.getData();
     *         if (dataMessage.size() > 0) {
     *             if (SendBirdCall.handleFirebaseMessageData(dataMessage)) {
     *                 // Data message is handled by SendBird Call SDK. Do not handle this message.
     *                 return;
     *             }
     *
     *             // Handle the message from other SDK.
     *         }
     *
     *         // Handle FCM notification messages.
     *     }
     * }
     * </pre></code>
     *
     * @param dataMessage {@link com.google.firebase.messaging.FirebaseMessagingService} 혹은 Service의 {@code public void onMessageReceived(RemoteMessage remoteMessage)}의 {@link RemoteMessage#getData()}
     * @return SendBird Call SDK가 {@code dataMessage}를 처리하면 {@code true}, 그렇지 않은 경우 {@code false}를 반환합니다.
     */
    public static boolean handleFirebaseMessageData(Map<String, String> dataMessage) {
        Logger.d("[SendBirdCall] handleFirebaseMessageData()");
        return getInstance().handleFirebaseMessageData(dataMessage);
    }

    /**
     * Call ID를 사용하여 {@link DirectCall} 인스턴스를 가져옵니다.
     *
     * @param callId 가져올 DirectCall 인스턴스의 call ID 입니다.
     * @return call ID에 해당하는 {@link DirectCall} 인스턴스.
     */
    public static DirectCall getCall(String callId) {
        Logger.d("[SendBirdCall] getCall(callId: " + callId + ")");
        return getInstance().getCall(callId);
    }

    /**
     * {@link DirectCallLogListQuery} 클래스의 새 인스턴스를 만듭니다.
     *
     * @param params DirectCall 로그 목록 검색에 필요한 {@link DirectCallLogListQuery.Params} 인스턴스입니다.
     * @return {@link DirectCallLogListQuery} 클래스의 새 인스턴스.
     * @see DirectCallLogListQuery
     * @see DirectCallLogListQuery.Params
     */
    public static DirectCallLogListQuery createDirectCallLogListQuery(DirectCallLogListQuery.Params params) {
        Logger.d("[SendBirdCall] createDirectCallLogListQuery()");
        return getInstance().createDirectCallLogListQuery(params);
    }

    /**
     * call log에 사용자 지정 항목을 추가하거나 업데이트합니다. 결과는 {@link CustomItemsHandler}로 전달됩니다.
     *
     * @param callId            call ID
     * @param customItems       업데이트할 call log의 사용자 지정 항목.
     * @param customItemsHandler 사용자 지정 항목 업데이트 상태를 가져오는 콜백 핸들러입니다.
     */
    public static void updateCustomItems(String callId, Map<String, String> customItems, CustomItemsHandler customItemsHandler) {
        getInstance().updateCustomItems(callId, customItems, customItemsHandler);
    }

    /**
     * call log에서 사용자 지정 항목을 1개 이상 삭제합니다. 결과는 {@link CustomItemsHandler}로 전달됩니다.
     *
     * @param callId            call ID
     * @param customItemKeys    삭제할 call log의 사용자 지정 항목 키 세트.
     * @param customItemsHandler 작업이 완료되면 결과를 가져오는 콜백 핸들러입니다.
     */
    public static void deleteCustomItems(String callId, Set<String> customItemKeys, CustomItemsHandler customItemsHandler) {
        getInstance().deleteCustomItems(callId, customItemKeys, customItemsHandler);
    }

    /**
     * call log에서 모든 사용자 지정 항목을 삭제합니다. 결과는 {@link CustomItemsHandler}로 전달됩니다.
     *
     * @param callId            call ID
     * @param customItemsHandler 작업이 완료되면 결과를 가져오는 콜백 핸들러입니다.
     */
    public static void deleteAllCustomItems(String callId, CustomItemsHandler customItemsHandler) {
        getInstance().deleteAllCustomItems(callId, customItemsHandler);
    }

    // 테스트용 Application ID 설정
    static void setTestAppId(String sendbirdAppId) {
        // Only sAppId changes and the instance is left alone. A later init with the instance's
        // original ID will then see a mismatch and deauthenticate and reinitialize.
        sAppId = sendbirdAppId;
    }
}
