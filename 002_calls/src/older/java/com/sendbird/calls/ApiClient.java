/*
 * Sends API requests through OkHttp asynchronously and reports each outcome to one handler as
 * either a parsed response command or a SendBirdException. send checks the request's method and
 * URL and adds the client headers, plus the session token if one was stored through
 * setSessionToken. It then builds the body and URL for the HTTP method and passes the request to
 * newCall. newCall enqueues the request, reads the body through parseResponse, and returns the raw
 * string to send's callback, which parses it with CommandFactory and sorts the result. Every
 * request sent by an instance shares the same OkHttp client and session token.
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

class ApiClient implements Client {
    /**
     * JSON media type for the POST, PUT and DELETE bodies.
     */
    private static final MediaType MIME_JSON = MediaType.parse("application/json; charset=utf-8");

    private OkHttpClient mOkHttpClient;
    private String mBaseUrl;
    /**
     * Only setSessionToken assigns this, and it ignores empty values, so a stored token can be
     * replaced but never cleared.
     */
    private String mSessionToken;
    private String mClientId;

    ApiClient(String baseUrl, String clientId) {
        mOkHttpClient = new OkHttpClient();
        mBaseUrl = baseUrl;
        mClientId = clientId;
    }

    private String getOSVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    @Override
    public void send(Command command, ResponseHandler handler) {
        // The cast requires every command given to this client to be an ApiRequest; any other
        // Command type throws ClassCastException here.
        ApiRequest apiRequest = (ApiRequest) command;
        if (apiRequest.getMethod() == null || apiRequest.getUrl() == null) {
            Logger.e("[APIClient] getMethod() or geUrl() is null.");
            if (handler != null) {
                // If both are null, the error names the HTTP method, because that check comes
                // first.
                String paramName = (apiRequest.getMethod() == null) ? "HTTP Method" : "HTTP URL";
                handler.onResponse(null, SendBirdException.getSendBirdException(paramName));
            }
            return;
        }

        Request.Builder requestBuilder = new Request.Builder()
                                                   .header("Content-Type", "application/json")
                                                   .header("Connection", "Keep-Alive")
                                                   .header("User-Agent", "calls-android/" + SendBirdCall.getSdkVersion())
                                                   .header("SendBird", "android" + "," + getOSVersion() + "," + SendBirdCall.getSdkVersion())
                                                   .header("SBCall-Client-Id", mClientId);
        // A stored token is attached to every request, including ones that don't need it. Without
        // a token, a request that reports needing one is rejected before anything is sent.
        if (!TextUtils.isEmpty(mSessionToken)) {
            requestBuilder.header("SBCall-Session-Token", mSessionToken);

        } else if (apiRequest.isSessionTokenNeeded()) {
            Logger.e("[APIClient] mSessionToken is null.");
            if (handler != null) {
                handler.onResponse(null, SendBirdException.getSendBirdException(1800303));
            }
            return;
        }
        if (apiRequest.isInternalApi()) {
            requestBuilder.addHeader("internal-key", "YOUR_INTERNAL_KEY");
        }

        Logger.d("[APIClient] API request: " + apiRequest.getMethod() + " " + getHttpUrl(apiRequest) + " payload: " + apiRequest.getPayload());
        // GET puts its payload in the query string through getHttpUrl, so base B, URL "/calls" and
        // payload "limit=10" give B + "/calls?limit=10". The other methods send the payload as a
        // JSON body.
        switch (apiRequest.getMethod()) {
            case GET: {
                requestBuilder.get();
                requestBuilder.url(getHttpUrl(apiRequest));
                break;
            }
            case POST: {
                requestBuilder.post(RequestBody.create(MIME_JSON, apiRequest.getPayload()));
                requestBuilder.url(mBaseUrl + apiRequest.getUrl());
                break;
            }
            case PUT: {
                requestBuilder.put(RequestBody.create(MIME_JSON, apiRequest.getPayload()));
                requestBuilder.url(mBaseUrl + apiRequest.getUrl());
                break;
            }
            case DELETE: {
                requestBuilder.delete(RequestBody.create(MIME_JSON, apiRequest.getPayload()));
                requestBuilder.url(mBaseUrl + apiRequest.getUrl());
                break;
            }
        }
        Request request = requestBuilder.build();
        // The null handler is checked inside the callback, so the request is still sent when
        // nobody is waiting for the result.
        newCall(request, (responseString, e) -> {
            if (handler == null) {
                return;
            }
            if (e == null) {
                // A null parse result, an ErrorResponse and a non-ApiResponse command each produce
                // an exception. Only an ApiResponse arrives with no error. The last case passes
                // both the command and an exception.
                Command response = CommandFactory.parseApiCommand(apiRequest, responseString);
                if (response == null) {
                    Logger.e("[APIClient] Failed to parse response into Command.");
                    handler.onResponse(null, SendBirdException.getSendBirdExceptionWithMessage(1800205, "Failed to parse response"));
                } else if (response instanceof ErrorResponse) {
                    ErrorResponse errorResponse = (ErrorResponse) response;
                    handler.onResponse(null, SendBirdException.getSendBirdExceptionWithMessage(errorResponse.getCode(), errorResponse.getMessage()));
                } else if (response instanceof ApiResponse) {
                    handler.onResponse(response, null);
                } else {
                    handler.onResponse(response, SendBirdException.getSendBirdExceptionWithMessage(1800205, "Parsed command " + response.getClass().getSimpleName() + " is not a ApiResponse."));
                }
            } else {
                handler.onResponse(null, e);
            }
        });
    }

    /**
     * Null or empty tokens are ignored, and any earlier token is kept.
     */
    @Override
    public void setSessionToken(String sessionToken) {
        if (TextUtils.isEmpty(sessionToken)) {
            return;
        }

        mSessionToken = sessionToken;
    }

    /**
     * Eviction runs on a new thread, so the caller returns without waiting for the pool to close
     * its connections.
     */
    void evictAllConnections() {
        Logger.d("[APIClient] evictAllConnections()");
        new Thread(() -> mOkHttpClient.connectionPool().evictAll()).start();
    }

    void cancelAllRequests() {
        Logger.d("[APIClient] cancelAllRequests()");
        mOkHttpClient.dispatcher().cancelAll();
    }

    private void newCall(Request request, APIResponseHandler handler) {
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Logger.e("[APIClient] onFailure(). request = " + request.toString() + " isCanceled = " + call.isCanceled() + ", " + Log.getStackTraceString(e));
                // Failures of cancelled calls are logged but not passed on, so a failed call
                // cancelled by cancelAllRequests produces no error callback.
                if (handler != null && !call.isCanceled()) {
                    handler.onResponse(null, SendBirdException.getSendBirdExceptionWithMessage(1800200, e.getMessage()));
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    // The body is read whatever the HTTP status code is; error statuses are left
                    // to the CommandFactory parsing in send.
                    String responseString = parseResponse(response);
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

    /**
     * Reads the whole body as a string. A missing body and a read failure both become a
     * SendBirdException with the same code, which onResponse passes to the handler.
     */
    private String parseResponse(Response response) throws SendBirdException {
        if (response.body() == null) {
            Logger.e("[APIClient] Response's body is null.");
            throw SendBirdException.getSendBirdExceptionWithMessage(1800200, "Response is null");
        }
        try {
            String responseString = response.body().string();
            Logger.d("[APIClient] API response: " + response.code() + " " + responseString);
            return responseString;
        } catch (Exception e) {
            Logger.e("[APIClient] Failed to get Response's body. " + e.getMessage());
            throw SendBirdException.getSendBirdExceptionWithMessage(1800200, e.getMessage());
        }
    }

    /**
     * For GET, the base URL is prepended and a non-empty payload is added as the query string; for
     * other methods, the request's URL is returned unchanged.
     */
    private String getHttpUrl(ApiRequest apiRequest) {
        String httpRequest = apiRequest.getMethod() == ApiRequest.HttpRequestMethod.GET ? mBaseUrl + apiRequest.getUrl() : apiRequest.getUrl();
        if (apiRequest.getMethod() == ApiRequest.HttpRequestMethod.GET && !TextUtils.isEmpty(apiRequest.getPayload())) {
            return httpRequest + "?" + apiRequest.getPayload();
        } else {
            return httpRequest;
        }
    }

    /**
     * Internal callback from newCall to send; newCall always passes null for one of the two
     * arguments.
     */
    private interface APIResponseHandler {
        void onResponse(String responseString, SendBirdException e);
    }
}
