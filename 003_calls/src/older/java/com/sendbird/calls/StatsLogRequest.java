/*
 * Builds an authenticated POST of WebRTC statistics to an internal logging endpoint. The
 * constructor only stores the three JSON parts. getPayload merges them under a fixed log_group and
 * serializes the result with the shared CommandFactory Gson instance.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.JsonObject;

class StatsLogRequest implements ApiRequest {
    JsonObject mCommonStat;
    JsonObject mAudioStreamStat;
    JsonObject mVideoStreamStat;

    StatsLogRequest(JsonObject commonStat, JsonObject audioStreamStat, JsonObject videoStreamStat) {
        mCommonStat = commonStat;
        mAudioStreamStat = audioStreamStat;
        mVideoStreamStat = videoStreamStat;
    }

    @Override
    public String getUrl() {
        return "/internal/sdk/logs";
    }

    @Override
    public HttpRequestMethod getMethod() {
        return HttpRequestMethod.POST;
    }

    @Override
    public boolean isSessionTokenNeeded() {
        return true;
    }

    @Override
    public boolean isInternalApi() {
        return true;
    }

    @Override
    public String getPayload() {
        JsonObject obj = new JsonObject();
        obj.addProperty("log_group","sdk_webrtc_statistics_v1");

        if (mCommonStat != null) {
            // Deep-copies the common stats so that adding the audio and video children never
            // changes the caller's object. When the common stats are null, log_data is left out
            // entirely, even if the stream stats are present.
            JsonObject logData = mCommonStat.deepCopy();
            if (mAudioStreamStat != null) logData.add("audio", mAudioStreamStat);
            if (mVideoStreamStat != null) logData.add("video", mVideoStreamStat);

            obj.add("log_data", logData);
        }

        return CommandFactory.sGson.toJson(obj);
    }
}
