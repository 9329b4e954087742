/*
 * Holds the send-side counters of one "outbound-rtp" stats entry, on top of the base fields.
 * RtpPacketMonitor parses these entries, but its append() only acts on inbound ones.
 */
package com.sendbird.call;

class RtcOutboundRtpStreamStat extends RtcRtpStreamStat {
    /**
     * Read from the stats members as a Long, unlike the BigInteger counters below.
     */
    private long mPacketsSent;
    /**
     * This counter and both retransmission counters arrive as BigInteger and are narrowed to long
     * by the parser, which keeps only the low 64 bits.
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

    long getPacketsSent() {
        return mPacketsSent;
    }

    long getBytesSent() {
        return mBytesSent;
    }

    long getRetransmittedPacketsSent() {
        return mRetransmittedPacketsSent;
    }

    long getRetransmittedBytesSent() {
        return mRetransmittedBytesSent;
    }

    @Override
    public String toString() {
        // Appends after the base class text, so the shared fields print first.
        return super.toString() + ", RTCOutboundRtpStreamStat{" +
                "mPacketsSent=" + mPacketsSent +
                ", mBytesSent=" + mBytesSent +
                ", mRetransmittedPacketsSent=" + mRetransmittedPacketsSent +
                ", mRetransmittedBytesSent=" + mRetransmittedBytesSent +
                '}';
    }
}
