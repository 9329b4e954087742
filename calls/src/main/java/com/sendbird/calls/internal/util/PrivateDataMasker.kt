package com.sendbird.calls.internal.util

private val turnUrlsRegex = "\"turn_urls\"\\s*:\\s*\\[([^\\]]*)\\]".toRegex()

/**
 * Masks private data before logs leave the device: every entry of a "turn_urls" array becomes "*".
 */
internal fun maskPrivateData(message: String): String = message.replace(turnUrlsRegex, TurnUrlsMasker)
