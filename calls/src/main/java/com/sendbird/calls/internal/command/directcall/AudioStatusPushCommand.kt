/*
 * Models the COMM audio push of a direct call; its only field is the is_enabled flag.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants.COMM
import com.sendbird.calls.internal.command.Constants.TYPE_AUDIO
import com.sendbird.calls.internal.command.DirectCallPushCommand
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * Stays false unless the message carries is_enabled as true.
 */
internal class AudioStatusPushCommand : DirectCallPushCommand(COMM, TYPE_AUDIO) {

    @SerializedName("is_enabled")
    var isEnabled: Boolean = false
        /**
         * The private setter leaves Gson, which writes fields by reflection, as the only writer.
         */
        private set

}
