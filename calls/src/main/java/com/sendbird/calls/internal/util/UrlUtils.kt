package com.sendbird.calls.internal.util

import java.net.URLEncoder

/**
 * Percent-encodes the string as UTF-8 for a URL path segment or query value.
 */
internal fun String.urlEncodeUTF8(): String = URLEncoder.encode(this, "UTF-8")

/**
 * Joins the entries as key=value pairs separated by '&', both sides URL-encoded. The order follows
 * the map's iteration order.
 */
internal fun Map<String, String>.toQueryString(): String =
    entries.joinToString("&") { "${it.key.urlEncodeUTF8()}=${it.value.urlEncodeUTF8()}" }
