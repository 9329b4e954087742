package com.sendbird.calls.internal.util

import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.shadow.com.google.gson.JsonElement
import com.sendbird.calls.shadow.com.google.gson.JsonObject

/**
 * Adds value under key unless it is null, so a missing value leaves the key out instead of writing
 * a JSON null. Numbers, strings, booleans and JSON elements are added as they are; any other
 * object (e.g. a list) is serialized with Gson.
 */
internal fun JsonObject.addNullable(key: String, value: Any?) {
    when (value) {
        null -> return
        is JsonElement -> add(key, value)
        is Number -> addProperty(key, value)
        is String -> addProperty(key, value)
        is Boolean -> addProperty(key, value)
        is Char -> addProperty(key, value)
        else -> add(key, CommandFactory.gson.toJsonTree(value))
    }
}

/**
 * The body of requests that carry no data: "{}".
 */
internal fun getEmptyJson(): String = "{}"
