package com.sendbird.calls.internal.command

/**
 * Marker for pushes that may also arrive through FCM/HMS.
 */
internal interface FcmPushCommand : PushCommand
