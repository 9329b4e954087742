package com.sendbird.calls.internal.client

import android.content.Context
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.internal.util.PrefManager
import java.util.Collections
import java.util.LinkedHashSet

/* This class handles de-duplication of pushed events.
 * The IDs of processed events are saved and compared with the ID of each new event. An event with an unseen or empty ID is processed, an event with a known ID is discarded. */
internal class EventDeDuplicator constructor(private val context: Context?) {
    // We need to hold a window of 100 ids, and if a 101st is encountered remove the 1st and so on.
    private val messageIds: MutableSet<String> = context?.let {
        // IDs persisted from an earlier session are reloaded in their stored order; without a
        // context the window starts empty and is never persisted.
        PrefManager.getInstance(it).getMessageIds()?.let { messageIds ->
            Collections.synchronizedSet(LinkedHashSet(messageIds))
        } ?: Collections.synchronizedSet(LinkedHashSet())
    } ?: Collections.synchronizedSet(LinkedHashSet())

    @Synchronized
    internal fun isProcessed(messageId: String): Boolean {
        Logger.v("[EventDeDuplicator] [Start] isProcessed() => mMessageIds(size: ${messageIds.size})")
        // An empty ID is never stored and always counts as unprocessed, so such events are always
        // dispatched.
        if (messageId.isEmpty()) {
            return false
        } else {
            var processed = false
            if (messageIds.contains(messageId)) {
                processed = true
            } else {
                // LinkedHashSet keeps insertion order, so the first element is the oldest ID. With
                // 100 IDs held, a 101st evicts the oldest, keeping the size at
                // MAX_MESSAGE_ID_SIZE.
                if (messageIds.size >= MAX_MESSAGE_ID_SIZE) {
                    val firstId = messageIds.iterator().next()
                    if (messageIds.remove(firstId)) {
                        Logger.v("[EventDeDuplicator] isProcessed() => RemovedFirstMessageId: $firstId")
                    }
                }
                messageIds.add(messageId)
                Logger.v("[EventDeDuplicator] isProcessed() => AddedMessageId: $messageId")
            }
            // The whole window is written back after every non-empty check, including when the ID
            // was already known.
            context?.let {
                PrefManager.getInstance(it).run {
                    setMessageIds(this@EventDeDuplicator.messageIds)
                }
            }
            Logger.v("[EventDeDuplicator] isProcessed() => $processed")
            Logger.v("[EventDeDuplicator] [End] isProcessed() => mMessageIds(size: ${messageIds.size})")
            return processed
        }
    }

    internal fun getMessageIdsSize(): Int {
        return messageIds.size
    }

    internal companion object {
        /**
         * Size of the ID window; the set never holds more than this many IDs.
         */
        internal val MAX_MESSAGE_ID_SIZE = 100
    }
}
