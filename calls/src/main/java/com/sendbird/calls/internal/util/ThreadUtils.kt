package com.sendbird.calls.internal.util

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * One daemon thread runs every delayed block, in order of their due time.
 */
private val delayedExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
    Thread(runnable, "SendBirdCalls-delayed").apply { isDaemon = true }
}

/**
 * Runs block on a background thread after delayMillis. An exception from block is logged, not
 * thrown.
 */
internal fun runDelayed(delayMillis: Long, block: () -> Unit) {
    delayedExecutor.schedule(Runnable {
        try {
            block()
        } catch (e: Exception) {
            Logger.e("[runDelayed] ${e.message}")
        }
    }, delayMillis, TimeUnit.MILLISECONDS)
}
