/*
 * Pages through the user's direct call logs. Each next() sends one list request with the filters
 * from Params and the token from the previous page. It stores the returned token and has-next
 * flag, then delivers the page to the handler through SendBirdCall.runOnThreadOption. A loading
 * flag lets only one request be in flight: a call made meanwhile fails at once, and a call after
 * the last page gets an empty list with no error.
 */
package com.sendbird.calls;

import android.support.annotation.NonNull;

import com.sendbird.calls.handler.DirectCallLogListQueryResultHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DirectCallLogListQuery {
    private CommandSender mCommandSender;
    private String mMyUserId;
    private AtomicBoolean mIsLoading = new AtomicBoolean(false);
    /**
     * Starts true so the first next() always sends a request; only a server response sets it
     * afterwards.
     */
    private AtomicBoolean mHasNext = new AtomicBoolean(true);
    /**
     * Null until the first page arrives, so the first request carries no token.
     */
    private String mToken;
    private Params mParams;

    DirectCallLogListQuery(@NonNull CommandSender commandRouter, @NonNull DirectCallLogListQuery.Params params, @NonNull String myUserId) {
        mCommandSender = commandRouter;
        mParams = params;
        mMyUserId = myUserId;
    }

    public boolean isLoading() {
        return mIsLoading.get();
    }

    public boolean hasNext() {
        return mHasNext.get();
    }

    public void next(DirectCallLogListQueryResultHandler handler) {
        if (!mHasNext.get()) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> {
                    handler.onResult(new ArrayList<>(), null);
                });
            }
            return;
        }
        // Atomically claims the loading flag, so a second next() before the first response returns
        // an error instead of sending a duplicate request.
        if (!mIsLoading.compareAndSet(false, true)) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(() -> {
                    handler.onResult(null, SendBirdException.getSendBirdException(1800206));
                });
            }
            return;
        }
        DirectCallLogListRequest request = new DirectCallLogListRequest(mMyUserId, mParams.mMyRole, mParams.mEndResults, mParams.mLimit, mToken);
        mCommandSender.send(request, (response, e) -> {
            if (e != null) {
                // The flag is cleared before the handler runs so the handler may call next()
                // again. The token and has-next stay unchanged, so a retry requests the same page.
                mIsLoading.set(false);
                if (handler != null) {
                    SendBirdCall.runOnThreadOption(() -> {
                        handler.onResult(null, e);
                    });
                }
                return;
            }
            if (response instanceof DirectCallLogListResponse) {
                DirectCallLogListResponse res = (DirectCallLogListResponse) response;
                mToken = res.getNextToken();
                mHasNext.set(res.hasNext());
                mIsLoading.set(false);
                if (handler != null) {
                    SendBirdCall.runOnThreadOption(() -> {
                        handler.onResult(res.getCallLogs(), null);
                    });
                }
            } else {
                mIsLoading.set(false);
                if (handler != null) {
                    SendBirdCall.runOnThreadOption(() -> {
                        handler.onResult(null, SendBirdException.getSendBirdException(1800205));
                    });
                }
            }
        });
    }

    public static class Params {
        DirectCallUserRole mMyRole;
        List<DirectCallEndResult> mEndResults;
        int mLimit = 10;

        public Params() {}
        public Params setMyRole(DirectCallUserRole myRole) { mMyRole = myRole; return this; }
        public Params setEndResults(List<DirectCallEndResult> endResults) { mEndResults = endResults; return this; }
        /**
         * Clamps to 1..100, and non-positive values fall back to the default: setLimit(0) gives
         * 10, setLimit(250) gives 100, setLimit(50) keeps 50.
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
