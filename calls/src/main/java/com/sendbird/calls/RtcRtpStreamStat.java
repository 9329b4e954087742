package com.sendbird.calls;

/**
 * Fields shared by every RTP stream stat. Subclass toString output begins with this class's block.
 */
class RtcRtpStreamStat {
    private long mTimestamp;
    /**
     * Stored as long so the unsigned 32-bit SSRC stays positive, e.g. 4294967295.
     */
    private long mSsrc;
    private boolean mIsAudio;

    RtcRtpStreamStat(long timestamp, long ssrc, boolean isAudio) {
        mTimestamp = timestamp;
        mSsrc = ssrc;
        mIsAudio = isAudio;
    }

    // Returns the timestamp associated with this object
    public long getTimestamp() {
        return mTimestamp;
    }

    // Returns the SSRC of the RTP packet stream for which this object is representing stats info.
    public long getSsrc() {
        return mSsrc;
    }

    // Returns whether the stream transmits audio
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
