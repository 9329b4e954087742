/*
 * Holds one remote-inbound RTP snapshot for a single SSRC: the timestamp, SSRC and audio flag are
 * stored by RtcRtpStreamStat, and this class adds the packet-loss count and round-trip time, both
 * fixed at construction.
 */
package com.sendbird.calls;

class RtcRemoteInboundRtpStreamStat extends RtcRtpStreamStat {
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

    // Returns the remote packetsLost for this SSRC
    int getPacketsLost() {
        return mPacketsLost;
    }

    // Returns the RoundTripTime
    double getRoundTripTime() {
        return mRoundTripTime;
    }

    @Override
    public String toString() {
        // Prefixes the base class text, so one string shows the stream identity followed by these
        // two values.
        return super.toString() +
                ", RTCRemoteInboundRtpStreamStat{" +
                "mPacketsLost=" + mPacketsLost +
                ", mRoundTripTime=" + mRoundTripTime +
                '}';
    }
}
