/*
 * Pairs each of the two push token kinds with a fixed string value.
 */
package com.sendbird.calls.internal

internal enum class PushTokenType(internal val value: String) {
    FCM_VOIP("fcm_voip"),
    HMS_VOIP("huawei_voip")
}
