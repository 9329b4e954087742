package com.sendbird.calls.internal.util

import android.util.Base64
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream

/*
 * Compresses strings (the SDP of offers and answers) with gzip at the highest level and
 * Base64-encodes them, and reverses this. The work runs on one background thread in submission
 * order, and the handler is called on that thread.
 */

private val compressionExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "SendBirdCalls-compression").apply { isDaemon = true }
}

/**
 * An empty string calls the handler at once, on the caller's thread, with null. A failure also
 * gives null.
 */
internal fun String.compress(handler: (String?) -> Unit) {
    if (isEmpty()) {
        handler(null)
        return
    }
    val str = this
    Logger.v("[StringUtils] compress(${str.length})")
    compressionExecutor.execute {
        val result = localCompress(str)
        Logger.v("[StringUtils] compress(${str.length}) => ${result?.length ?: "null"}")
        handler(result)
    }
}

/**
 * The handler is called only with a result: empty input or data that is not gzip+Base64 is logged
 * and dropped.
 */
internal fun String.uncompress(handler: (String) -> Unit) {
    if (isEmpty()) {
        Logger.e("[StringUtils] uncompress() => empty input")
        return
    }
    val compressedStr = this
    Logger.v("[StringUtils] uncompress(${compressedStr.length})")
    compressionExecutor.execute {
        val result = localUncompress(compressedStr)
        Logger.v("[StringUtils] uncompress(${compressedStr.length}) => ${result?.length ?: "null"}")
        if (result != null) {
            handler(result)
        } else {
            Logger.e("[StringUtils] uncompress() => failed")
        }
    }
}

@JvmName("uncompressString")
internal fun uncompress(compressedStr: String, handler: (String) -> Unit) = compressedStr.uncompress(handler)

/**
 * UTF-8 bytes, gzipped at BEST_COMPRESSION, then Base64.DEFAULT (which inserts line breaks).
 * Closing the buffered stream flushes it into the gzip stream, which then writes its trailer.
 */
private fun localCompress(str: String): String? {
    return try {
        val bos = ByteArrayOutputStream()
        BufferedOutputStream(GZIPWithBestCompressionOutputStream(bos)).use {
            it.write(str.toByteArray(Charsets.UTF_8))
        }
        bos.toByteArray().takeIf { it.isNotEmpty() }?.let { Base64.encodeToString(it, Base64.DEFAULT) }
    } catch (e: Exception) {
        Logger.e("[StringUtils] localCompress() => ${e.message}")
        null
    }
}

/**
 * Base64-decodes and gunzips the input. Malformed Base64 or gzip data gives null.
 */
private fun localUncompress(compressedStr: String): String? {
    return try {
        val compressedBytes = Base64.decode(compressedStr, Base64.DEFAULT)
        BufferedInputStream(GZIPInputStream(ByteArrayInputStream(compressedBytes))).use {
            String(it.readBytes(), Charsets.UTF_8)
        }
    } catch (e: Exception) {
        Logger.e("[StringUtils] localUncompress() => ${e.message}")
        null
    }
}
