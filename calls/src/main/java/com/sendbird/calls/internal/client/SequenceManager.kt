/*
 * Reorders sequence-numbered events. insert stores each numbered event in a map keyed by its
 * number, then flush repeatedly asks next for the number right after the last delivered one and
 * hands each hit to the listener, stopping at the first gap. Events numbered -1 bypass the map
 * entirely.
 */
package com.sendbird.calls.internal.client

import com.sendbird.calls.internal.command.Sequential
import com.sendbird.calls.internal.util.Logger
import java.util.concurrent.ConcurrentHashMap

/* Buffers events with a sequence number and hands them to the listener in sequence order; events without a sequence number are handed over at once */
internal class SequenceManager {
    private val sequentialMap: MutableMap<Int, Sequential> = ConcurrentHashMap()
    /**
     * Starts at -1, so the first number next looks for is 0, and it only advances when that exact
     * number is present. With last at 2, inserting 4 stores it and delivers nothing; inserting 3
     * then delivers 3 and 4, leaving last at 4.
     */
    private var lastSequenceNumber = -1
    internal var listener: ((Sequential) -> Unit)? = null

    @Synchronized
    internal fun insert(sequential: Sequential) {
        Logger.v("[SequenceManager] id: ${sequential.identifier}, insert: ${sequential.javaClass.simpleName}, seq: ${sequential.sequenceNumber}, lastSeq: $lastSequenceNumber")
        if (sequential.sequenceNumber == -1) {
            listener?.invoke(sequential)
            return
        }
        sequentialMap[sequential.sequenceNumber] = sequential
        flush()
    }

    internal fun clear() {
        sequentialMap.clear()
    }

    private fun flush() {
        var next: Sequential?
        do {
            next = next()
            next?.let {
                Logger.v("[SequenceManager] flush() next: ${it.javaClass.simpleName}, seq: ${it.sequenceNumber}")
                listener?.invoke(it)
            }
        } while (next != null)
    }

    @Synchronized
    private fun next(): Sequential? {
        lastSequenceNumber++
        return if (sequentialMap.containsKey(lastSequenceNumber)) {
            sequentialMap[lastSequenceNumber]
        } else {
            lastSequenceNumber--
            null
        }
    }
}
