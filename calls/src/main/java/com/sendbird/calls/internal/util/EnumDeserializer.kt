package com.sendbird.calls.internal.util

import com.sendbird.calls.shadow.com.google.gson.JsonDeserializationContext
import com.sendbird.calls.shadow.com.google.gson.JsonDeserializer
import com.sendbird.calls.shadow.com.google.gson.JsonElement
import com.sendbird.calls.shadow.com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Maps a JSON string to an enum constant by case-insensitive name.
 * A missing or empty value gives [defaultEnumValue]; a value that matches no constant gives [unknownEnumValue].
 */
internal class EnumDeserializer<T : Enum<T>>(private val defaultEnumValue: T, private val unknownEnumValue: T) : JsonDeserializer<T> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): T {
        // A null element or an empty string gives the default value, so only non-empty text
        // reaches the name lookup.
        return (json?.asString ?: return defaultEnumValue).takeIf { it.isNotEmpty() }?.let { jsonAsString ->

            (typeOfT?.let {
                // Without a usable Class for typeOfT, non-empty input gives the unknown value, not
                // the default.
                TypeToken.get(it).rawType as? Class<*>
            } ?: return unknownEnumValue).enumConstants?.firstOrNull { (it as T).name.equals(jsonAsString, true) } as? T ?: unknownEnumValue

        } ?: defaultEnumValue
    }
}
