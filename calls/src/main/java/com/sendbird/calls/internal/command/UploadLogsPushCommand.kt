/*
 * Models the UTIL log push command, whose log level is read from the log_level JSON field and
 * cannot be set elsewhere.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.command.Constants.TYPE_LOG
import com.sendbird.calls.internal.command.Constants.UTIL
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class UploadLogsPushCommand : CommonPushCommand(UTIL, TYPE_LOG) {

    @SerializedName("log_level")
    var logLevel: String? = null
        private set

}
