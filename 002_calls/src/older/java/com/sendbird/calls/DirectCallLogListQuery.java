/*
 * Fetches direct-call logs one page at a time. Each next call sends a request carrying the stored
 * paging token, and a successful response replaces that token and the has-next flag. A loading
 * flag allows only one request in flight, and each path that claims it clears it before reporting.
 * Results and errors always reach the handler through SendBirdCall.runOnThreadOption.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sendbird.calls.handler.DirectCallLogListQueryResultHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DirectCallLogListQuery {
    private CommandSender mCommandSender;
    private Params mParams;
    private UserContainer mUserContainer;

    private AtomicBoolean mIsLoading = new AtomicBoolean(false);
    /**
     * Starts true so that the first next call always sends a request.
     */
    private AtomicBoolean mHasNext = new AtomicBoolean(true);
    /**
     * Null before the first page. After each page it holds the server's next token, which is sent
     * with the following request.
     */
    private String mToken;

    DirectCallLogListQuery(@NonNull CommandSender commandRouter, @NonNull Params params, @NonNull UserContainer userContainer) {
        mCommandSender = commandRouter;
        mParams = params;
        mUserContainer = userContainer;
    }

    public boolean isLoading() {
        return mIsLoading.get();
    }

    public boolean hasNext() {
        return mHasNext.get();
    }

    /**
     * Once hasNext is false, the handler gets an empty list and no error, and no request is sent.
     * A call made while another is loading gets an error and does not wait.
     */
    public void next(@Nullable DirectCallLogListQueryResultHandler handler) {
        if (!mHasNext.get()) {
            SendBirdCall.runOnThreadOption(() -> {
                if (handler != null) handler.onResult(new ArrayList<>(), null);
            });
            return;
        }
        // compareAndSet lets only one caller claim the flag, even when two calls to next race.
        if (!mIsLoading.compareAndSet(false, true)) {
            SendBirdCall.runOnThreadOption(() -> {
                if (handler != null) {
                    handler.onResult(null, SendBirdException.getSendBirdException(1800206));
                }
            });
            return;
        }

        if (mUserContainer.getCurrentUser() == null) {
            mIsLoading.set(false);
            SendBirdCall.runOnThreadOption(() -> {
                if (handler != null) handler.onResult(null, SendBirdException.getSendBirdException(1800303));
            });
            return;
        }

        DirectCallLogListRequest request = new DirectCallLogListRequest(mUserContainer.getCurrentUser().getUserId(), mParams.mMyRole, mParams.mEndResults, mParams.mLimit, mToken);
        mCommandSender.send(request, (response, e) -> {
            if (e != null) {
                mIsLoading.set(false);
                SendBirdCall.runOnThreadOption(() -> {
                    if (handler != null) handler.onResult(null, e);
                });
                return;
            }

            if (response instanceof DirectCallLogListResponse) {
                DirectCallLogListResponse res = (DirectCallLogListResponse) response;
                mToken = res.getNextToken();
                mHasNext.set(res.hasNext());
                mIsLoading.set(false);
                SendBirdCall.runOnThreadOption(() -> {
                    if (handler != null) handler.onResult(res.getCallLogs(), null);
                });
            } else {
                mIsLoading.set(false);
                SendBirdCall.runOnThreadOption(() -> {
                    if (handler != null) handler.onResult(null, SendBirdException.getSendBirdException(1800205));
                });
            }
        });
    }

    public static class Params {
        DirectCallUserRole mMyRole;
        List<DirectCallEndResult> mEndResults;
        int mLimit = 10;

        public Params setMyRole(@Nullable DirectCallUserRole myRole) {
            mMyRole = myRole;
            return this;
        }

        public Params setEndResults(@Nullable List<DirectCallEndResult> endResults) {
            mEndResults = endResults;
            return this;
        }

        /**
         * Clamps the page size to 1 through 100, and non-positive values mean the default. For
         * example, 0 or -5 becomes 10, 250 becomes 100, and 50 stays 50.
         */
        public Params setLimit(int limit) {
            if (limit <= 0) {
                mLimit = 10;
            } else if (limit > 100) {
                mLimit = 100;
            } else {
                mLimit = limit;
            }
            return this;
        }
    }
}
