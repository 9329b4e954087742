/*
 * Holds the packet loss and round-trip time from one "remote-inbound-rtp" entry. RtpPacketMonitor
 * parses these, but its stall check ignores them.
 */
package com.sendbird.call;

class RtcRemoteInboundRtpStreamStat extends RtcRtpStreamStat {
    /**
     * Read from the stats members as an Integer, unlike the long counters of the other stat types.
     */
    private int mPacketsLost;
    private double mRoundTripTime;

    RtcRemoteInboundRtpStreamStat(long timestamp,
                              long ssrc,
                              boolean isAudio,
                              int packetsLost,
                              double roundTripTime) {
        super(timestamp, ssrc, isAudio);
        mPacketsLost = packetsLost;
        mRoundTripTime = roundTripTime;
    }

    int getPacketsLost() {
        return mPacketsLost;
    }

    double getRoundTripTime() {
        return mRoundTripTime;
    }

    @Override
    public String toString() {
        return super.toString() + ", RTCRemoteInboundRtpStreamStat{" +
                "mPacketsLost=" + mPacketsLost +
                ", mRoundTripTime=" + mRoundTripTime +
                '}';
    }
}
