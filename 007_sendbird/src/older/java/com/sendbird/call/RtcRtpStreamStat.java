/*
 * Base for the parsed RTP stats: the sample time in whole microseconds, the stream's SSRC, and
 * whether the stream carries audio. RtpPacketMonitor keys its per-stream state by the SSRC.
 */
package com.sendbird.call;

class RtcRtpStreamStat {
    private long mTimestamp;
    private long mSsrc;
    private boolean mIsAudio;

    RtcRtpStreamStat(long timestamp, long ssrc, boolean isAudio) {
        mTimestamp = timestamp;
        mSsrc = ssrc;
        mIsAudio = isAudio;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public long getSsrc() {
        return mSsrc;
    }

    public boolean isAudio() {
        return mIsAudio;
    }

    @Override
    public String toString() {
        return "RTCRtpStreamStat{" +
                "mTimestamp=" + mTimestamp +
                ", mSsrc=" + mSsrc +
                ", mIsAudio=" + mIsAudio +
                '}';
    }
}
