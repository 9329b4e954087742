/*
 * Sends JSON HTTP requests for commands asynchronously through one shared OkHttp client, and turns
 * each reply into a parsed command or a SendBirdException. send checks the request, builds common
 * headers, adds the session token when one is stored, then picks the HTTP verb and URL before
 * handing the request to newCall. parseResponse reads the reply body, and CommandFactory parses it
 * before it reaches the caller's ResponseHandler. The session token is shared state:
 * setSessionToken writes it and every later send reads it. evictAllConnections and
 * cancelAllRequests act on the same client's connection pool and dispatcher.
 */
package com.sendbird.calls;

import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.sendbird.calls.shadow.okhttp3.Call;
import com.sendbird.calls.shadow.okhttp3.Callback;
import com.sendbird.calls.shadow.okhttp3.MediaType;
import com.sendbird.calls.shadow.okhttp3.OkHttpClient;
import com.sendbird.calls.shadow.okhttp3.Request;
import com.sendbird.calls.shadow.okhttp3.RequestBody;
import com.sendbird.calls.shadow.okhttp3.Response;

import java.io.IOException;

class ApiClient {
    /**
     * Internal callback between newCall and send: either the raw body string with a null
     * exception, or a null body with the failure.
     */
    private interface APIResponseHandler {
        void onResponse(String jsonString, SendBirdException e);
    }
    private String mBaseUrl;
    private String mSessionToken;
    private String mClientId;

    /**
     * One client serves every request, so cancelAllRequests and evictAllConnections reach every
     * call made here.
     */
    private OkHttpClient mOkHttpClient = new OkHttpClient();

    private static final MediaType MIME_JSON = MediaType.parse("application/json; charset=utf-8");

    ApiClient(String baseUrl, String clientId) {
        mBaseUrl = baseUrl;
        mClientId = clientId;
    }

    String getClientId() {
        return mClientId;
    }

    /**
     * The command must be an ApiRequest, or the cast throws ClassCastException before anything is
     * sent. Results arrive on OkHttp's callback thread. A null handler means the request is still
     * sent, but nothing is reported back.
     */
    void send(Command command, ResponseHandler handler) {
        ApiRequest request = (ApiRequest) command;

        if (request.getMethod() == null || request.getUrl() == null) {
            Logger.e("[APIClient] getMethod() or geUrl() is null. " + request.getClass().getSimpleName());
            if (handler != null) {
                // When both the method and the URL are missing, only the method is reported.
                String parameter = request.getMethod() == null ? "HTTP Method" : "HTTP URL";
                handler.onResponse(null, SendBirdException.getSendBirdException(parameter));
            }
            return;
        }

        Request.Builder builder = new Request.Builder()
                .header("Content-Type", "application/json")
                .header("Connection", "Keep-Alive")
                .header("User-Agent", "calls-android/" + SendBirdCall.getSdkVersion())
                .header("SendBird", "android," + getOSVersion() + "," + SendBirdCall.getSdkVersion())
                .header("SBCall-Client-Id", mClientId);

        // A stored token is sent with every request, even ones that don't need it. Without a
        // token, only requests that declare they need one are stopped here, with error code
        // 1800303 and no network call.
        if (!TextUtils.isEmpty(mSessionToken)) {
            builder.header("SBCall-Session-Token", mSessionToken);
        } else if (request.isSessionTokenNeeded()) {
            Logger.e("[APIClient] mSessionToken is null.");
            if (handler != null) {
                handler.onResponse(null, SendBirdException.getSendBirdException(1800303));
            }
            return;
        }

        // Requests marked internal carry an extra internal-key header.
        if (request.isInternalApi()) {
            builder.addHeader("internal-key", "INTERNAL_KEY_PLACEHOLDER");
        }

        Logger.d("[APIClient] API request: " + request.getMethod() + " " + getHttpUrl(request) + " payload: " + request.getPayload());
        // GET sends no body and puts the payload in the query string through getHttpUrl. POST, PUT
        // and DELETE send the payload as a JSON body to the base URL plus the path. Example: base
        // "B", path "/p" and payload "a=1" give GET "B/p?a=1".
        switch (request.getMethod()) {
            case GET:
                builder.get();
                builder.url(getHttpUrl(request));
                break;
            case POST:
                builder.post(RequestBody.create(MIME_JSON, request.getPayload()));
                builder.url(mBaseUrl + request.getUrl());
                break;
            case PUT:
                builder.put(RequestBody.create(MIME_JSON, request.getPayload()));
                builder.url(mBaseUrl + request.getUrl());
                break;
            case DELETE:
                builder.delete(RequestBody.create(MIME_JSON, request.getPayload()));
                builder.url(mBaseUrl + request.getUrl());
                break;
        }

        // The null-handler check sits inside the callback, so the request still goes out and is
        // logged even when no one listens.
        newCall(builder.build(), (responseString, e) -> {
            if (handler == null) return;

            if (e == null) {
                // There are four outcomes: an unparseable body gives code 1800205; an
                // ErrorResponse is passed along with an exception built from its own code and
                // message; an ApiResponse is passed with no error; any other parsed command is
                // reported as code 1800205.
                Command response = CommandFactory.parseApiCommand(request, responseString);
                if (response == null) {
                    Logger.e("[APIClient] Failed to parse response into Command.");
                    handler.onResponse(null, SendBirdException.getSendBirdExceptionWithMessage(1800205, "Failed to parse response"));
                } else if (response instanceof ErrorResponse) {
                    ErrorResponse errorResponse = (ErrorResponse) response;
                    handler.onResponse(errorResponse, SendBirdException.getSendBirdExceptionWithMessage(
                            errorResponse.getCode(),
                            errorResponse.getMessage()));
                } else if (response instanceof ApiResponse) {
                    handler.onResponse(response, null);
                } else {
                    handler.onResponse(null, SendBirdException.getSendBirdExceptionWithMessage(1800205, "Parsed command " + response.getClass().getSimpleName() + " is not a ApiResponse."));
                }
            } else {
                handler.onResponse(null, e);
            }
        });
    }

    /**
     * Null or empty tokens are ignored, so this method cannot clear a token once it is set.
     */
    void setSessionToken(String sessionToken) {
        if (TextUtils.isEmpty(sessionToken)) {
            return;
        }
        mSessionToken = sessionToken;
    }

    void evictAllConnections() {
        Logger.d("[APIClient] evictAllConnections()");
        // Eviction runs on a new thread, so the caller is not blocked while pooled connections
        // close.
        new Thread(() -> mOkHttpClient.connectionPool().evictAll()).start();
    }

    void cancelAllRequests() {
        Logger.d("[APIClient] cancelAllRequests()");
        // Cancelled calls end in onFailure, which reports nothing for them, so handlers of
        // cancelled requests never get a result.
        mOkHttpClient.dispatcher().cancelAll();
    }

    private void newCall(Request request, APIResponseHandler handler) {
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Logger.e("[APIClient] onFailure(). request = " + request.toString()
                        + " isCanceled = " + call.isCanceled() + ", " + Log.getStackTraceString(e));
                // Failures of cancelled calls are only logged. Other I/O failures reach the
                // handler as code 1800200 with the exception message.
                if (handler != null && !call.isCanceled()) {
                    handler.onResponse(null, SendBirdException.getSendBirdExceptionWithMessage(1800200, e.getMessage()));
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                String responseString = null;
                try {
                    // Any HTTP status counts as a response here. Status codes are not checked, so
                    // error bodies go to CommandFactory like any other body.
                    responseString = parseResponse(response);
                    if (handler != null) {
                        handler.onResponse(responseString, null);
                    }
                } catch (SendBirdException e) {
                    if (handler != null) {
                        handler.onResponse(null, e);
                    }
                }
            }
        });
    }

    private String getOSVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Reads the whole body as one string. A missing body or a failed read becomes code 1800200.
     */
    private String parseResponse(Response response) throws SendBirdException {
        String responseString;

        if (response.body() == null) {
            Logger.e("[APIClient] Response's body is null.");
            throw SendBirdException.getSendBirdExceptionWithMessage(1800200, "Response is null");
        } else {
            try {
                responseString = response.body().string();
                Logger.d("[APIClient] API response: " + response.code() + " " + responseString);
            } catch (Exception e) {
                Logger.e("[APIClient] Failed to get Response's body. " + e.getMessage());
                throw SendBirdException.getSendBirdExceptionWithMessage(1800200, e.getMessage());
            }
        }

        return responseString;
    }

    /**
     * For GET, builds the full URL and adds the payload as the query when it is non-empty. For
     * other methods it returns only the request's path, which send uses in its debug log.
     */
    private String getHttpUrl(ApiRequest request) {
        String url;
        if (request.getMethod() == ApiRequest.HttpRequestMethod.GET) {
            url = mBaseUrl + request.getUrl();
            if (!TextUtils.isEmpty(request.getPayload())) {
                url += "?" + request.getPayload();
            }
        } else {
            url = request.getUrl();
        }
        return url;
    }
}
