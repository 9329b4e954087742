package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * Stays false unless the message carries is_enabled as true.
 */
internal class VideoStatusPushCommand : DirectCallPushCommand(COMM, TYPE_VIDEO) {

    @SerializedName("is_enabled")
    var isEnabled: Boolean = false
        private set

}
