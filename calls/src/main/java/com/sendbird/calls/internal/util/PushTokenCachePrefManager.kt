/*
 * Caches the registered push data and the push device info as Gson JSON strings, one key each, in
 * an app-private SharedPreferences file. Every read and write is synchronized on the instance.
 * Writes use apply(), so they update memory immediately and reach disk asynchronously.
 */
package com.sendbird.calls.internal.util

import android.content.Context
import android.content.SharedPreferences
import com.sendbird.calls.internal.model.PushData
import com.sendbird.calls.internal.model.PushDeviceInfo
import com.sendbird.calls.shadow.com.google.gson.Gson

private const val PREF_NAME = "com.sendbird.sdk.calls.push_token_cache_preference"
private const val PREF_KEY_REGISTERED_PUSH_DATA = "pref_key_registered_push_data"
private const val PREF_KEY_SAVED_PUSH_DEVICE_INFO = "pref_key_saved_push_device_info"

internal class PushTokenCachePrefManager(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    @get:Synchronized
    val pushData: PushData? get() {
        val pushDataSerialized = preferences.getString(PREF_KEY_REGISTERED_PUSH_DATA, null)
        // With no stored value the string is null, and Gson returns null for null input, so a
        // missing entry yields null rather than an error.
        return gson.fromJson(pushDataSerialized, PushData::class.java)
    }

    @Synchronized
    fun getPushDeviceInfo(): PushDeviceInfo? {
        val pushDeviceInfoSerialized = preferences.getString(PREF_KEY_SAVED_PUSH_DEVICE_INFO, null)
        return gson.fromJson(pushDeviceInfoSerialized, PushDeviceInfo::class.java)
    }

    @Synchronized
    internal fun putPushData(pushData: PushData) {
        preferences.edit().putString(PREF_KEY_REGISTERED_PUSH_DATA, gson.toJson(pushData)).apply()
    }

    @Synchronized
    internal fun putPushDeviceInfo(pushDeviceInfo: PushDeviceInfo) {
        preferences.edit().putString(PREF_KEY_SAVED_PUSH_DEVICE_INFO, gson.toJson(pushDeviceInfo)).apply()
    }

    @Synchronized
    internal fun removePushData() {
        // After removal, the matching getter returns null again.
        preferences.edit().remove(PREF_KEY_REGISTERED_PUSH_DATA).apply()
    }

    @Synchronized
    internal fun removePushDeviceInfo() {
        preferences.edit().remove(PREF_KEY_SAVED_PUSH_DEVICE_INFO).apply()
    }
}
