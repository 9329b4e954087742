package com.sendbird.calls;

/**
 * Received counters for one SSRC. There are no setters, so the values stay as given to the
 * constructor.
 */
class RtcInboundRtpStreamStat extends RtcRtpStreamStat {
    private long mPacketsReceived;
    private long mBytesReceived;
    /**
     * Signed on purpose. The RTP cumulative loss count can drop below zero when duplicate packets
     * arrive.
     */
    private int mPacketsLost;
    private double mLastPacketReceivedTimestamp;

    RtcInboundRtpStreamStat(long timestamp,
                            long ssrc,
                            boolean isAudio,
                            long packetsReceived,
                            long bytesReceived,
                            int packetsLost,
                            double lastPacketReceivedTimestamp) {
        super(timestamp, ssrc, isAudio);
        mPacketsReceived = packetsReceived;
        mBytesReceived = bytesReceived;
        mPacketsLost = packetsLost;
        mLastPacketReceivedTimestamp = lastPacketReceivedTimestamp;
    }

    // Returns the total number of RTP packets received for this SSRC
    long getPacketsReceived() {
        return mPacketsReceived;
    }

    // Returns the total number of bytes received for this SSRC
    long getBytesReceived() {
        return mBytesReceived;
    }

    // Returns the total number of RTP packets lost for this SSRC
    int getPacketsLost() {
        return mPacketsLost;
    }

    // Returns the lastPacketReceivedTimestamp
    double getLastPacketReceivedTimestamp() {
        return mLastPacketReceivedTimestamp;
    }

    @Override
    public String toString() {
        // Starts with the base fields, then this block, e.g. "RTCRtpStreamStat{...},
        // RTCInboundRtpStreamStat{...}".
        return super.toString() +
                ", RTCInboundRtpStreamStat{" +
                "mPacketsReceived=" + mPacketsReceived +
                ", mBytesReceived=" + mBytesReceived +
                ", mPacketsLost=" + mPacketsLost +
                ", mLastPacketReceivedTimestamp=" + mLastPacketReceivedTimestamp +
                '}';
    }
}
