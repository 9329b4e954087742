package com.sendbird.calls;

/**
 * Send-side counters for one SSRC. They are set once in the constructor and have no setters.
 */
class RtcOutboundRtpStreamStat extends RtcRtpStreamStat {
    private long mPacketsSent;
    /**
     * A long holds byte totals past the int limit of about 2.1 GB, which a long call can reach.
     */
    private long mBytesSent;
    private long mRetransmittedPacketsSent;
    private long mRetransmittedBytesSent;

    RtcOutboundRtpStreamStat(long timestamp,
                             long ssrc,
                             boolean isAudio,
                             long packetsSent,
                             long bytesSent,
                             long retransmittedPacketsSent,
                             long retransmittedBytesSent) {
        super(timestamp, ssrc, isAudio);
        mPacketsSent = packetsSent;
        mBytesSent = bytesSent;
        mRetransmittedPacketsSent = retransmittedPacketsSent;
        mRetransmittedBytesSent = retransmittedBytesSent;
    }

    // Returns the total number of RTP packets sent for this SSRC
    long getPacketsSent() {
        return mPacketsSent;
    }

    // Returns the total number of bytes sent for this SSRC
    long getBytesSent() {
        return mBytesSent;
    }

    // Returns the total number of packets that were retransmitted for this SSRC.
    long getRetransmittedPacketsSent() {
        return mRetransmittedPacketsSent;
    }

    // Returns the total number of bytes that were retransmitted for this SSRC
    long getRetransmittedBytesSent() {
        return mRetransmittedBytesSent;
    }

    @Override
    public String toString() {
        // Appends to the base output, giving "RTCRtpStreamStat{...},
        // RTCOutboundRtpStreamStat{...}". The label casing differs from the class name.
        return super.toString() +
                ", RTCOutboundRtpStreamStat{" +
                "mPacketsSent=" + mPacketsSent +
                ", mBytesSent=" + mBytesSent +
                ", mRetransmittedPacketsSent=" + mRetransmittedPacketsSent +
                ", mRetransmittedBytesSent=" + mRetransmittedBytesSent +
                '}';
    }
}
