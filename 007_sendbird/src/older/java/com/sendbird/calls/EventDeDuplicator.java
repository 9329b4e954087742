/*
 * Filters repeated message ids by remembering up to the last 100 in insertion order. It copies
 * them to PrefManager so the memory survives a restart. The first isProcessed call for an id
 * records it and answers false, and later calls for that id answer true.
 */
package com.sendbird.calls;

import android.content.Context;
import android.text.TextUtils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

class EventDeDuplicator {
    static final int MAX_MESSAGE_ID_SIZE = 100;

    /**
     * Synchronized LinkedHashSet, which iterates in insertion order, so its first element is
     * always the oldest id.
     */
    private Set<String> mMessageIds;
    private Context mContext;

    @SuppressWarnings("ConstantConditions")
    EventDeDuplicator(Context context) {
        // Without a context nothing is loaded or saved, and the set starts empty.
        if (context != null) {
            mContext = context;
            Set<String> messageIds = PrefManager.getInstance(context).getMessageIds();
            if (messageIds != null) {
                mMessageIds = Collections.synchronizedSet(new LinkedHashSet<>(messageIds));
            } else {
                mMessageIds = Collections.synchronizedSet(new LinkedHashSet<String>());
            }
        } else {
            mMessageIds = Collections.synchronizedSet(new LinkedHashSet<String>());
        }
    }

    synchronized boolean isProcessed(String messageId) {
        Logger.d("[EventDeDuplicator] [Start] isProcessed() => mMessageIds(size: " + mMessageIds.size() + ")");

        if (TextUtils.isEmpty(messageId)) {
            return false;
        }

        boolean isProcessed = true;
        if (!mMessageIds.contains(messageId)) {
            // At the cap the oldest id is evicted before the add, so the size stays at 100: the
            // 101st distinct id pushes out the first.
            if (mMessageIds.size() >= MAX_MESSAGE_ID_SIZE) {
                String firstId = mMessageIds.iterator().next();
                if (mMessageIds.remove(firstId)) Logger.d("[EventDeDuplicator] isProcessed() => RemovedFirstMessageId: " + firstId);
            }
            mMessageIds.add(messageId);
            Logger.d("[EventDeDuplicator] isProcessed() => AddedMessageId: " + messageId);
            isProcessed = false;
        }

        // Saved on every call, even when the id was already present.
        if (mContext != null) {
            PrefManager.getInstance(mContext).setMessageIds(mMessageIds);
        }

        Logger.d("[EventDeDuplicator] isProcessed() => " + isProcessed);
        Logger.d("[EventDeDuplicator] [End] isProcessed() => mMessageIds(size: " + mMessageIds.size() + ")");
        return isProcessed;
    }

    int getMessageIdsSize() {
        return mMessageIds.size();
    }
}
