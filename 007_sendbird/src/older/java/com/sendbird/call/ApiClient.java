/*
 * Sends API commands over HTTP with OkHttp and hands each reply back as a parsed Command. send
 * checks the request, builds fixed headers plus the client id and session token, and picks the
 * verb and URL from the request's method. newCall then enqueues the request without blocking.
 * parseResponse reads the body and turns an error status into an exception carrying the server's
 * code and message. A successful body goes through CommandFactory before it reaches the caller's
 * handler. The session token is the only mutable state shared between calls; setSessionToken
 * writes it and every send reads it.
 */
package com.sendbird.call;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.sendbird.call.shadow.com.google.gson.Gson;
import com.sendbird.call.shadow.com.google.gson.annotations.SerializedName;
import com.sendbird.call.shadow.okhttp3.Call;
import com.sendbird.call.shadow.okhttp3.Callback;
import com.sendbird.call.shadow.okhttp3.MediaType;
import com.sendbird.call.shadow.okhttp3.OkHttpClient;
import com.sendbird.call.shadow.okhttp3.Request;
import com.sendbird.call.shadow.okhttp3.RequestBody;
import com.sendbird.call.shadow.okhttp3.Response;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

class ApiClient implements Client {
    private OkHttpClient mOkHttpClient;
    private String mBaseUrl, mSessionToken, mClientId;
    private static final MediaType MIME_JSON = MediaType.parse("application/json; charset=utf-8");
    private static final Gson sGson = new Gson();

    ApiClient(String apiUrl, String clientId) {
        mOkHttpClient = new OkHttpClient();
        mBaseUrl = apiUrl;
        mClientId = clientId;
    }

    private String getOSVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    @Override
    public void send(Command command, ResponseHandler responseHandler) {
        // The cast assumes every command routed here is an ApiRequest.
        ApiRequest request = (ApiRequest) command;
        if (request.getMethod() == null || request.getUrl() == null) {
            Logger.e("[APIClient] getMethod() or geUrl() is null.");
            // The handler is optional; with no handler, an invalid request is dropped after
            // logging.
            if (responseHandler != null) responseHandler.onResponse(null, SendBirdException.getSendBirdException(1800300));
            return;
        }

        Request.Builder builder = new Request.Builder()
                .header("Content-Type", "application/json")
                .header("Connection", "Keep-Alive")
                .header("User-Agent", "v2oip-android/" + SendBirdCall.getSdkVersion())
                .header("SendBird", "android," + getOSVersion() + "," + SendBirdCall.getSdkVersion())
                .header("SBCall-Client-Id", mClientId);
        // The token header is added whenever a token is stored, even for requests that do not need
        // it. Only a missing token on a request that requires one fails early, before any network
        // work.
        if (!TextUtils.isEmpty(mSessionToken)) {
            builder.header("SBCall-Session-Token", mSessionToken);
        } else if (request.isSessionTokenNeeded()) {
            Logger.e("[APIClient] mSessionToken is null.");
            if (responseHandler != null) responseHandler.onResponse(null, SendBirdException.getSendBirdException(1800303));
            return;
        }

        Logger.d("[APIClient] API request: " + request.getMethod() + " " + request.getUrl()
                + (request.getMethod() == ApiRequest.HttpRequestMethod.GET ? "?" : " ") + request.getPayload());
        switch (request.getMethod()) {
            case GET :
                builder.get();
                // GET has no body, so the payload is appended raw as the query string and must
                // already be query text. For example, URL /x with payload a=1 becomes base +
                // "/x?a=1".
                builder.url(mBaseUrl + request.getUrl() + "?" + request.getPayload());
                break;
            case POST :
                builder.post(RequestBody.create(MIME_JSON, request.getPayload()));
                builder.url(mBaseUrl + request.getUrl());
                break;
            case PUT :
                builder.put(RequestBody.create(MIME_JSON, request.getPayload()));
                builder.url(mBaseUrl + request.getUrl());
                break;
            case DELETE :
                // DELETE also carries the payload as a JSON body, unlike GET.
                builder.delete(RequestBody.create(MIME_JSON, request.getPayload()));
                builder.url(mBaseUrl + request.getUrl());
                break;
        }

        // The lambda runs later on an OkHttp callback thread, not on the thread that called send.
        newCall(builder.build(), (body, e) -> {
            if (responseHandler == null) return;
            if (e == null) {
                // A parsed reply has three outcomes. If nothing is parsed, only an error is
                // passed. If it is an ApiResponse, only the response is passed. If it is any other
                // Command, both the command and an error are passed, so the handler can still
                // inspect it.
                Command response = CommandFactory.parseApiCommand(request, body);
                if (response == null) {
                    Logger.e("[APIClient] Failed to parse response into Command");
                    responseHandler.onResponse(null, SendBirdException.getSendBirdExceptionWithMessage(1800205, "Failed to parse response"));
                } else if (response instanceof ApiResponse) {
                    responseHandler.onResponse(response, null);
                } else {
                    responseHandler.onResponse(response, SendBirdException.getSendBirdExceptionWithMessage(1800205,
                            "Parsed command " + response.getClass().getSimpleName() + " is not a ApiResponse."));
                }
            } else {
                responseHandler.onResponse(null, e);
            }
        });
    }

    @Override
    public void setSessionToken(String sessionToken) {
        // Null or empty input is ignored, leaving any earlier token in effect.
        if (TextUtils.isEmpty(sessionToken)) return;
        mSessionToken = sessionToken;
    }

    void evictAllConnections() {
        Logger.d("[APIClient] evictAllConnections()");
        // Runs on a new thread so the caller does not wait while the pool closes its idle
        // connections.
        new Thread(() ->
                mOkHttpClient.connectionPool().evictAll()
        ).start();
    }

    void cancelAllRequests() {
        Logger.d("[APIClient] cancelAllRequests()");
        // Cancels both queued and running calls. Their onFailure sees isCanceled() true, so their
        // handlers are never called.
        mOkHttpClient.dispatcher().cancelAll();
    }

    private void newCall(Request request, APIResponseHandler handler) {
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Logger.e("[APIClient] onFailure(). request = " + request.toString() + " isCanceled = " + call.isCanceled() + ", " + Log.getStackTraceString(e));
                // A canceled call reports nothing, so after cancelAllRequests the handler gets no
                // callback at all.
                if (handler != null && !call.isCanceled()) {
                    handler.onResponse(null, SendBirdException.getSendBirdExceptionWithMessage(1800200, e.getMessage()));
                }
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                try {
                    // Every HTTP response, including error statuses, goes through parseResponse. A
                    // non-2xx reply therefore reaches the handler as an exception, not as text.
                    String responseText = ApiClient.this.parseResponse(response);
                    if (handler != null) handler.onResponse(responseText, null);
                } catch (SendBirdException e) {
                    Logger.e("[APIClient] Failed to parse response.");
                    if (handler != null) handler.onResponse(null, e);
                }
            }
        });
    }

    private String parseResponse(Response response) throws SendBirdException {
        if (response.body() == null) {
            Logger.e("[APIClient] Response's body is null.");
            throw SendBirdException.getSendBirdExceptionWithMessage(1800200, "Response is null");
        }
        try {
            // string() reads and consumes the whole body, so it is read once here and the text is
            // reused below.
            String responseText = response.body().string();
            Logger.d("[APIClient] API response: " + response.code() + " " + responseText);

            if (!response.isSuccessful()) {
                try {
                    ErrorMessage errorMessage = sGson.fromJson(responseText, ErrorMessage.class);
                    // This exception is thrown inside the try, so the catch below also catches it.
                    // It is rethrown as a new exception built from its message. A body that is not
                    // JSON of the ErrorMessage shape also lands in that catch.
                    throw SendBirdException.getSendBirdExceptionWithMessage(1800200, "[" + errorMessage.getCode() + "] " + errorMessage.getMessage());
                } catch (Exception e) {
                    Logger.e("[APIClient] Failed to parse unsuccessful response. " + e.getMessage());
                    throw SendBirdException.getSendBirdExceptionWithMessage(1800200, e.getMessage());
                }
            }

            return responseText;
        } catch (IOException e) {
            Logger.e("[APIClient] Failed to get Response's body. " + e.getMessage());
            throw SendBirdException.getSendBirdExceptionWithMessage(1800200, e.getMessage());
        }
    }

    /**
     * In every call shown, exactly one argument is non-null: the response text on success, or the
     * exception on failure.
     */
    private interface APIResponseHandler {
        void onResponse(String response, SendBirdException e);
    }

    /**
     * Gson maps the JSON keys message and code onto these fields by their SerializedName
     * annotations.
     */
    private class ErrorMessage {
        @SerializedName("message")
        private String mMessage;
        @SerializedName("code")
        private int mCode;

        String getMessage() {
            return mMessage;
        }

        int getCode() {
            return mCode;
        }
    }
}
