/*
 * Posts one WebRTC statistics sample to the SDK log endpoint with a session token. The payload
 * puts the common stats, plus any audio and video stats, under log_data with a fixed log group
 * name.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.model.AudioStat
import com.sendbird.calls.internal.model.CommonStat
import com.sendbird.calls.internal.model.VideoStat
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class StatsLogRequest internal constructor(
    private val commonStat: CommonStat,
    private val audioStat: AudioStat?,
    private val videoStat: VideoStat?
) : ApiRequest {

    override val url: String
        get() = "/v1/sdk/logs"

    override val method = ApiRequest.HttpRequestMethod.POST

    override val shortLivedToken: String?
        get() = super.shortLivedToken

    override val isSessionTokenRequired = true

    override val payload: String
        get() {
            val payloadObj = JsonObject()
            payloadObj.addProperty("log_group", "sdk_webrtc_statistics_v1.1")
            // Audio and video go inside the common-stats object beside its own fields. A null
            // stat, or a null toJson result, leaves out its key.
            val json = commonStat.toJson().apply {
                audioStat?.toJson()?.let {
                    add("audio", it)
                }
                videoStat?.toJson()?.let {
                    add("video", it)
                }
            }
            payloadObj.add("log_data", json)
            return CommandFactory.gson.toJson(payloadObj)
        }
}
