/*
 * Carries the video enabled or disabled state sent for a direct call under the COMM category and
 * TYPE_VIDEO.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants.COMM
import com.sendbird.calls.internal.command.Constants.TYPE_VIDEO
import com.sendbird.calls.internal.command.DirectCallPushCommand
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * Stays false unless the message carries is_enabled as true.
 */
internal class VideoStatusPushCommand : DirectCallPushCommand(COMM, TYPE_VIDEO) {

    /**
     * The private setter stops other code from changing it, so only parsing sets the value.
     */
    @SerializedName("is_enabled")
    var isEnabled: Boolean = false
        private set

}
