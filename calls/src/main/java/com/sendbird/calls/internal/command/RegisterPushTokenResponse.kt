/*
 * Reply to registering a push token; it adds no fields to ApiResponse.
 */
package com.sendbird.calls.internal.command

internal class RegisterPushTokenResponse : ApiResponse
