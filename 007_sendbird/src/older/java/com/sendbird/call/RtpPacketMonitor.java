/*
 * Turns WebRTC stats reports into typed stream stats and watches each inbound stream for a
 * last-packet timestamp that stops moving. For each SSRC, append() keeps the report time at which
 * that timestamp last changed. It calls the listener once a stream has gone more than 60 seconds
 * without a change. The entry is then dropped, so the next report starts a fresh 60 second window.
 */
package com.sendbird.call;

import android.support.annotation.NonNull;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.RTCStats;

/**
 * This class detects packet loss from incoming stats.
 * If packet loss expires, given listener will be called.
 */
class RtpPacketMonitor {
    /**
     * Stats times are in microseconds, so the limit works out to 60 × 1,000,000 = 60,000,000 µs.
     */
    private static final int PACKET_LOST_TIMEOUT_IN_SECOND = 60;
    private static final long ONE_SECOND_IN_MICRO_SECOND = 1000 * 1000L;

    /**
     * For each SSRC, the report time at which the current lastPacketReceivedTimestamp was first
     * seen, together with that value.
     */
    private Map<Long, PacketReceivedInfo> mRtcRtpStreamStatsMap = new ConcurrentHashMap<>();
    private PacketLossListener mListener;

    RtpPacketMonitor(@NonNull PacketLossListener listener) {
        mListener = listener;
    }

    /**
     * Example: SSRC 7 first shows L=5.0 at 10,000,000 µs, and that sample is stored. Later reports
     * still showing 5.0 leave the entry untouched. At 70,000,000 the difference is 60,000,000,
     * which is not above the limit. At 70,000,001 it is, so the entry is removed and onPacketLost
     * fires. A report with a new L replaces the entry and restarts the window.
     */
    void append(Map<String, RTCStats> rtcStatsMap) {
        List<RtcRtpStreamStat> rtcRtpStreamStats = parseStatsMap(rtcStatsMap);
        for (RtcRtpStreamStat s : rtcRtpStreamStats) {
            if (!(s instanceof RtcInboundRtpStreamStat)) {
                continue;
            }

            long ssrc = s.getSsrc();
            double lastPacketReceivedTimestamp = ((RtcInboundRtpStreamStat) s).getLastPacketReceivedTimestamp();
            PacketReceivedInfo packetReceivedInfo = new PacketReceivedInfo(s.getTimestamp(), lastPacketReceivedTimestamp);

            if (mRtcRtpStreamStatsMap.containsKey(ssrc)) {
                PacketReceivedInfo lastPacketReceivedInfo = mRtcRtpStreamStatsMap.get(ssrc);
                // Exact double comparison, so any change in the value counts as packets arriving.
                if (lastPacketReceivedInfo.getLastPacketReceivedTimestamp() ==
                        packetReceivedInfo.getLastPacketReceivedTimestamp()) {
                    long diff = packetReceivedInfo.getTimestamp() - lastPacketReceivedInfo.getTimestamp();
                    if (diff > PACKET_LOST_TIMEOUT_IN_SECOND * ONE_SECOND_IN_MICRO_SECOND) {
                        // Removing the entry before notifying means the listener fires once per
                        // stall; the next report re-adds the SSRC with a new start time.
                        mRtcRtpStreamStatsMap.remove(ssrc);
                        mListener.onPacketLost();
                    }
                } else {
                    mRtcRtpStreamStatsMap.put(ssrc, packetReceivedInfo);
                }
            } else {
                mRtcRtpStreamStatsMap.put(ssrc, packetReceivedInfo);
            }
        }
    }

    /**
     * Keeps only inbound-rtp, outbound-rtp and remote-inbound-rtp entries, and returns an empty
     * list for a null map. An entry with a missing member or a member of another type throws
     * during casting or unboxing. That entry is printed and skipped, while the other entries are
     * still parsed.
     */
    private List<RtcRtpStreamStat> parseStatsMap(Map<String, RTCStats> rtcStatsMap) {
        List<RtcRtpStreamStat> stats = new ArrayList<>();
        if (rtcStatsMap == null) {
            return stats;
        }

        for (String key : rtcStatsMap.keySet()) {
            RTCStats rtcStats = rtcStatsMap.get(key);
            if (rtcStats == null) {
                continue;
            }

            // getTimestampUs is a double in microseconds, and the fractional part is truncated
            // here.
            long timestamp = Double.valueOf(rtcStats.getTimestampUs()).longValue();
            String type = rtcStats.getType();
            if (!type.equals("inbound-rtp") && !type.equals("outbound-rtp") && !type.equals("remote-inbound-rtp")) {
                continue;
            }

            try {
                Map<String, Object> members = rtcStats.getMembers();
                String kind = (String) members.get("kind");
                long ssrc = (Long) members.get("ssrc");
                // A null kind throws here, and the exception is handled by the catch below.
                boolean isAudio = kind.equals("audio");

                switch (type) {
                    case "inbound-rtp":
                        if (!members.containsKey("lastPacketReceivedTimestamp")) {
                            // Inside this switch, continue moves on to the next map key, so an
                            // inbound entry without a last-packet time never reaches the monitor.
                            continue;
                        }

                        long packetsReceived = (Long) members.get("packetsReceived");
                        // Byte counters arrive as BigInteger, and longValue keeps their low 64
                        // bits.
                        long bytesReceived = ((BigInteger) members.get("bytesReceived")).longValue();
                        int packetsLost = (Integer) members.get("packetsLost");
                        double lastPacketReceivedTimestamp = (Double) members.get("lastPacketReceivedTimestamp");
                        stats.add(new RtcInboundRtpStreamStat(timestamp, ssrc, isAudio,
                                packetsReceived, bytesReceived, packetsLost, lastPacketReceivedTimestamp));
                        break;
                    case "outbound-rtp":
                        long packetsSent = (Long) members.get("packetsSent");
                        long bytesSent = ((BigInteger) members.get("bytesSent")).longValue();
                        long retransmittedPacketsSent = ((BigInteger) members.get("retransmittedPacketsSent")).longValue();
                        long retransmittedBytesSent = ((BigInteger) members.get("retransmittedBytesSent")).longValue();
                        stats.add(new RtcOutboundRtpStreamStat(timestamp, ssrc, isAudio,
                                packetsSent, bytesSent, retransmittedPacketsSent, retransmittedBytesSent));
                        break;
                    case "remote-inbound-rtp":
                        int remoteInboundPacketsLost = (Integer) members.get("packetsLost");
                        double roundTripTime = (Double) members.get("roundTripTime");
                        stats.add(new RtcRemoteInboundRtpStreamStat(timestamp, ssrc, isAudio,
                                remoteInboundPacketsLost, roundTripTime));
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return stats;
    }

    interface PacketLossListener {
        void onPacketLost();
    }

    /**
     * One inbound sample: the report time and the stream's last-packet timestamp at that moment.
     */
    private class PacketReceivedInfo {
        private long mTimestamp;
        private double mLastPacketReceivedTimestamp;

        private PacketReceivedInfo(long monitoredTimestamp, double lastPacketReceivedTimestamp) {
            mTimestamp = monitoredTimestamp;
            mLastPacketReceivedTimestamp = lastPacketReceivedTimestamp;
        }

        private long getTimestamp() {
            return mTimestamp;
        }

        private double getLastPacketReceivedTimestamp() {
            return mLastPacketReceivedTimestamp;
        }
    }
}
