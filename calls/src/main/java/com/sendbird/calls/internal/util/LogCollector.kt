/*
 * Buffers log entries in a bounded queue that Logger feeds, because building a collector registers
 * it as Logger's collector. flush keeps entries at or above a given severity and runs their
 * messages through maskPrivateData. It then uploads them with the overflow flag and empties the
 * buffer.
 */
package com.sendbird.calls.internal.util

import com.sendbird.calls.internal.client.CommandSender
import com.sendbird.calls.internal.command.UploadLogsRequest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Collects logs and uploads them to the server on demand.
 * Keeps at most [maxLogCount] logs, dropping the oldest ones when full.
 */
internal class LogCollector(private val commandSender: CommandSender) {
    internal var maxLogCount = 500
    internal val logs = ConcurrentLinkedQueue<Log>()
    internal var isOverflowLogs = false

    init {
        Logger.logCollector = this
    }

    @Synchronized
    internal fun addLog(logLevel: Logger.LogLevel, message: String) {
        val log = Log(System.currentTimeMillis(), logLevel, message)
        // With maxLogCount 500, the 501st log removes the oldest entry and marks the buffer as
        // overflowed for the next upload.
        if (logs.size >= maxLogCount) {
            isOverflowLogs = true
            logs.remove()
        }
        logs.add(log)
    }

    @Synchronized
    internal fun flush(logLevel: Logger.LogLevel): List<Log>? {
        // filter logs by logLevel
        val filteredLogs = logs.filter { log -> log.logLevel.ordinal <= logLevel.ordinal }

        // mask private data
        filteredLogs.forEach { it.message = maskPrivateData(it.message) }

        // upload logs
        if (filteredLogs.isNotEmpty()) {
            val uploadLogsRequest = UploadLogsRequest(filteredLogs, isOverflowLogs)
            commandSender.send(uploadLogsRequest) { _, e ->
                if (e != null) {
                    Logger.e("[LogCollector] flush($logLevel) => send(uploadLogsRequest) => e: ${e.message}")
                }
            }
        }
        // Every entry is cleared, including those filtered out, whatever the outcome of the
        // upload.
        logs.clear()
        isOverflowLogs = false
        return filteredLogs
    }

    /**
     * Log unit.
     */
    class Log(
        val timestamp: Long,
        val logLevel: Logger.LogLevel,
        var message: String
    ) {
        override fun toString() =
            "[${SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date(timestamp))}][$logLevel]$message"
    }
}
