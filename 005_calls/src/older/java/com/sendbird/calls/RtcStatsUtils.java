/*
 * Reads values from a WebRTC stats report (a map from stats id to stats entry) for audio quality
 * reporting. Entries are matched by id prefix, and fields are copied only when their runtime type
 * matches. Missing or malformed data gives a fallback value (empty Bundle fields, -1, 0 or "")
 * rather than an exception. getMos() turns jitter, latency and packet loss into a score from 1 to
 * 4.5, or 0 for invalid input.
 */
package com.sendbird.calls;

import android.os.Bundle;

import java.util.Map;

import org.webrtc.RTCStats;

class RtcStatsUtils {

    /**
     * Each field is read in its own try, so one bad field does not drop the others. The codec is
     * resolved by following codecId to another entry and reading its mimeType. With several
     * matching streams, later entries overwrite earlier keys. Types are checked exactly:
     * packetsLost must be an Integer, packetsReceived a Long.
     */
    static Bundle getInboundAudioStreamProperties(Map<String, RTCStats> rtcStatsMap) {
        final Bundle bundle = new Bundle();
        for (Map.Entry<String, RTCStats> rtcStats : rtcStatsMap.entrySet()) {
            if (rtcStats.getKey().startsWith("RTCInboundRTPAudioStream")) {
                if (rtcStats.getValue() == null) continue;

                final Map<String, Object> stat = rtcStats.getValue().getMembers();
                try {
                    if (stat.containsKey("codecId") && stat.get("codecId") instanceof String) {
                        bundle.putString("codec", (String) rtcStatsMap.get((String) stat.get("codecId")).getMembers().get("mimeType"));
                    }
                } catch (Exception e) {}
                try {
                    if (stat.containsKey("jitter") && stat.get("jitter") instanceof Double) {
                        bundle.putDouble("jitter", (Double) stat.get("jitter"));
                    }
                } catch (Exception e) {}
                try {
                    if (stat.containsKey("packetsLost") && stat.get("packetsLost") instanceof Integer) {
                        bundle.putInt("packetsLost", (Integer) stat.get("packetsLost"));
                    }
                } catch (Exception e) {}
                try {
                    if (stat.containsKey("packetsReceived") && stat.get("packetsReceived") instanceof Long) {
                        bundle.putLong("packetsReceived", (Long) stat.get("packetsReceived"));
                    }
                } catch (Exception e) {}

            } else if (rtcStats.getKey().startsWith("RTCOutboundRTPAudioStream")) {
                if (rtcStats.getValue() == null) continue;

                try {
                    final Map<String, Object> stat = rtcStats.getValue().getMembers();
                    if (stat.containsKey("packetsSent") && stat.get("packetsSent") instanceof Long) {
                        bundle.putLong("packetsSent", (Long) stat.get("packetsSent"));
                    }
                } catch (Exception e) {}
            }
        }
        return bundle;
    }

    /**
     * Uses the first matching entry only. -1 is returned when there is no match, when the field is
     * absent (unboxing null throws NullPointerException) or when it is not a Double.
     */
    static double getAudioStreamRtt(Map<String, RTCStats> rtcStatsMap) {
        for (Map.Entry<String, RTCStats> rtcStats : rtcStatsMap.entrySet()) {
            if (rtcStats.getKey().startsWith("RTCRemoteInboundRtpAudioStream")) {
                try {
                    return (Double) rtcStats.getValue().getMembers().get("roundTripTime");
                } catch (ClassCastException e) {
                    return -1;
                } catch (NullPointerException e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the timestamp, in microseconds, of the first entry whose id does not start with
     * "RTCRemoteInbound", so the result depends on the map's iteration order. Returns 0 for an
     * empty map or when every id is remote-inbound.
     */
    static double getTimestamp(Map<String, RTCStats> rtcStatsMap) {
        for (Map.Entry<String, RTCStats> rtcStats : rtcStatsMap.entrySet()) {
            if (rtcStats.getKey().startsWith("RTCRemoteInbound")) {
                continue;
            } else {
                return rtcStats.getValue().getTimestampUs();
            }
        }
        return 0;
    }

    /**
     * Follows a chain of ids: transport, then selected candidate pair, then local candidate, then
     * networkType. Any missing link or wrong type ends in "".
     */
    static String getNetworkType(Map<String, RTCStats> rtcStatsMap) {
        // stat.key: RTCTransport_0_1
        final RTCStats rtcTransport = rtcStatsMap.get("RTCTransport_0_1");
        if (rtcTransport == null) return "";

        try {
            final String selectedCandidatePairId = (String) rtcTransport.getMembers().get("selectedCandidatePairId");
            final RTCStats selectedCandidatePair = rtcStatsMap.get(selectedCandidatePairId);
            final String localCandidateId = (String) selectedCandidatePair.getMembers().get("localCandidateId");
            final RTCStats localCandidate = rtcStatsMap.get(localCandidateId);
            final String networkType = (String) localCandidate.getMembers().get("networkType");
            return networkType == null ? "" : networkType;
        } catch (ClassCastException e) {
            return "";
        } catch (NullPointerException e) {
            return "";
        }
    }

    /**
     * Example: jitter 10, latency 100, loss 1.0 gives an effective latency of 130. That is under
     * 160, so R = 93.2 - 3.25 = 89.95, and the loss step gives 87.45. The score is then 1 + 3.061
     * + 0.211, about 4.27. An effective latency of 200 uses the second branch: R = 93.2 - 8 =
     * 85.2.
     */
    static double getMos(int jitter, int latency, double packetsLostRate) {
        if (latency < 0 || jitter < 0 || Double.isNaN(packetsLostRate)) return 0;
        final double effectiveLatency = latency + jitter * 2 + 10;
        double R = 0.0d;

        if (effectiveLatency < 160) {
            R = 93.2 - (effectiveLatency / 40);
        } else {
            R = 93.2 - ((effectiveLatency - 120) / 10);
        }

        R = R - (packetsLostRate * 2.5);
        // Clamps the result: an R below 0 scores 1, and an R of 100 or more scores 4.5.
        if (R < 0) {
            return 1;
        } else if (R >= 100) {
            return 4.5d;
        } else {
            return 1 + 0.035 * R + .000007 * R * (R - 60) * (100 - R);
        }
    }
}
