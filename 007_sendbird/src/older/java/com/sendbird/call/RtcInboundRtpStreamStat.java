/*
 * Holds the receive-side counters of one "inbound-rtp" stats entry, on top of the timestamp, SSRC
 * and audio flag kept by the base class. RtpPacketMonitor builds these objects and watches
 * lastPacketReceivedTimestamp to spot stalled streams.
 */
package com.sendbird.call;

class RtcInboundRtpStreamStat extends RtcRtpStreamStat {
    private long mPacketsReceived;
    /**
     * The parser narrows this from a BigInteger, so only the low 64 bits are kept.
     */
    private long mBytesReceived;
    private int mPacketsLost;
    /**
     * RtpPacketMonitor compares this for exact equality between samples; an unchanged value means
     * no packet arrived in between.
     */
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

    long getPacketsReceived() {
        return mPacketsReceived;
    }

    long getBytesReceived() {
        return mBytesReceived;
    }

    int getPacketsLost() {
        return mPacketsLost;
    }

    double getLastPacketReceivedTimestamp() {
        return mLastPacketReceivedTimestamp;
    }

    @Override
    public String toString() {
        // Appends after the base class text, so the timestamp, SSRC and audio flag come first.
        return super.toString() + ", RTCInboundRtpStreamStat{" +
                "mPacketsReceived=" + mPacketsReceived +
                ", mBytesReceived=" + mBytesReceived +
                ", mPacketsLost=" + mPacketsLost +
                ", mLastPacketReceivedTimestamp=" + mLastPacketReceivedTimestamp +
                '}';
    }
}
