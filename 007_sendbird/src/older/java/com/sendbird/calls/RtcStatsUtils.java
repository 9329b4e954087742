/*
 * Turns a map of WebRTC stats reports, keyed by report id, into flat Gson objects for call-quality
 * reporting. getCommonStats tags a sample with call metadata, using getTimestamp and
 * getNetworkType to read the map. getAudioStreamStats and getVideoStreamProperties pick reports by
 * key prefix and copy selected members whose runtime type matches exactly. They then derive loss
 * rates for the interval since the totals the caller passes in, and audio also gets a MOS estimate
 * from getMos. Each member read sits in its own try block, so one bad member drops only that
 * property and the rest of the sample is still built.
 */
package com.sendbird.calls;

import com.sendbird.calls.shadow.com.google.gson.JsonObject;

import java.math.BigInteger;
import java.util.Map;

import org.webrtc.RTCStats;

/**
 * Holds only static helpers and keeps no state between calls, so interval figures depend entirely
 * on the previous totals each caller supplies.
 */
class RtcStatsUtils {
    /**
     * Builds the per-sample header; a null role throws NullPointerException from toString, while a
     * null appId or callId is passed straight to addProperty.
     */
    static JsonObject getCommonStats(Map<String, RTCStats> rtcStatsMap, String appId, String callId, DirectCallUserRole role, boolean isVideoCall) {
        JsonObject obj = new JsonObject();
        // webrtc_timestamp is the microsecond timestamp from a stats report, whereas
        // device_timestamp is the wall clock in milliseconds, so the two fields use different
        // units.
        obj.addProperty("webrtc_timestamp", getTimestamp(rtcStatsMap));
        obj.addProperty("device_timestamp", System.currentTimeMillis());
        // Becomes an empty string when the transport report or any link in its candidate chain is
        // missing.
        obj.addProperty("network_type", getNetworkType(rtcStatsMap));
        obj.addProperty("app_id", appId);
        obj.addProperty("call_id", callId);
        obj.addProperty("role", role.toString());
        obj.addProperty("is_video_call", isVideoCall);
        return obj;
    }

    /**
     * prevTotalPacketsReceived and prevTotalPacketsLost are the cumulative counters from the
     * caller's previous sample; passing zeros makes the interval figures equal the totals.
     */
    static JsonObject getAudioStreamStats(Map<String, RTCStats> rtcStatsMap, long prevTotalPacketsReceived, int prevTotalPacketsLost) {
        JsonObject obj = new JsonObject();
        // Gson's addProperty replaces an existing key, so if several reports share a prefix, the
        // one iterated last wins for each property.
        for (Map.Entry<String, RTCStats> entry : rtcStatsMap.entrySet()) {
            if (entry.getKey().startsWith("RTCInboundRTPAudioStream")) {
                // Null reports are skipped, so a missing value leaves its properties absent rather
                // than failing the whole sample.
                if (entry.getValue() == null) {
                    continue;
                }
                Map<String, Object> members = entry.getValue().getMembers();
                try {
                    // codecId is itself a key into the same map; the codec report's mimeType is
                    // copied, and a missing codec report throws NullPointerException, which the
                    // catch turns into an absent codec field.
                    if (members.containsKey("codecId") && members.get("codecId") instanceof String) {
                        obj.addProperty(
                                "codec", (String) rtcStatsMap.get(members.get("codecId")).getMembers().get("mimeType")
                        );
                    }
                } catch (Exception ignored) { }
                try {
                    if (members.containsKey("jitter") && (members.get("jitter") instanceof Double)) {
                        // Jitter is reported in seconds and stored as whole milliseconds by
                        // truncation, e.g. 0.0125 s becomes 12.
                        int jitter = (int)(((double)members.get("jitter")) * 1000);
                        obj.addProperty("jitter", jitter );
                    }
                } catch (Exception ignored) { }
                try {
                    // The instanceof checks are exact: a counter delivered as Long here, or as
                    // Integer where Long is expected, is silently skipped.
                    if (members.containsKey("packetsLost") && (members.get("packetsLost") instanceof Integer)) {
                        obj.addProperty( "total_packets_lost", (int) members.get("packetsLost"));
                    }
                } catch (Exception ignored) { }
                try {
                    if (members.containsKey("packetsReceived") && (members.get("packetsReceived") instanceof Long)) {
                        obj.addProperty("total_packets_received", (long) members.get("packetsReceived"));
                    }
                } catch (Exception ignored) { }
            } else if (entry.getKey().startsWith("RTCOutboundRTPAudioStream")) {
                if (entry.getValue() == null) {
                    continue;
                }
                try {
                    Map<String, Object> members = entry.getValue().getMembers();
                    // Only the cumulative sent count is kept; no interval or rate is derived from
                    // it.
                    if (members.containsKey("packetsSent") && (members.get("packetsSent") instanceof Long)) {
                        obj.addProperty("total_packets_sent", (long) members.get("packetsSent"));
                    }
                } catch (Exception ignored) { }
            } else if (entry.getKey().startsWith("RTCRemoteInboundRtpAudioStream")) {
                Map<String, Object> members = entry.getValue().getMembers();
                try {
                    if (members.containsKey("roundTripTime") && (members.get("roundTripTime") instanceof Double)) {
                        // Round-trip time is converted from seconds to truncated milliseconds,
                        // e.g. 0.085 s becomes 85; it is needed, with jitter, for the MOS below.
                        int rtt = (int)(((double)members.get("roundTripTime")) * 1000);
                        obj.addProperty("rtt", rtt);
                    }
                } catch (Exception ignored) { }
            }
        }

        // Both cumulative counters must be present before any rate is derived; otherwise the
        // object holds only the raw fields copied above.
        if (obj.has("total_packets_lost") && obj.has("total_packets_received")) {
            // In the audio sample, packets_lost, packets_lost_rate and mos are emitted only when
            // jitter and rtt were also found, because getMos needs both.
            if (obj.has("jitter") && obj.has("rtt")) {
                // Interval counts are the current cumulative counts minus the previous ones, e.g.
                // lost 15 − 10 = 5 and received 1100 − 1000 = 100, giving a rate of 5 / 105 × 100
                // ≈ 4.76 %.
                int packetsLost = obj.get("total_packets_lost").getAsInt() - prevTotalPacketsLost;
                long packetsReceived = obj.get("total_packets_received").getAsLong() - prevTotalPacketsReceived;
                double packetsLostRate = ((double) packetsLost / ((double) packetsLost + (double) packetsReceived)) * 100;
                // With no packets in the interval the division is 0/0 and yields NaN, which is
                // reported as 0.0 instead.
                packetsLostRate = Double.isNaN(packetsLostRate) ? 0.0 : packetsLostRate;
                obj.addProperty("packets_lost_rate", packetsLostRate);
                // One-way latency is taken as half the round trip, with integer division, e.g. rtt
                // 85 gives 42 ms.
                double mos = getMos(obj.get("jitter").getAsInt(), obj.get("rtt").getAsInt() / 2, packetsLostRate);
                obj.addProperty("packets_lost", packetsLost);
                obj.addProperty("mos", mos);
            }

            // The cumulative rate covers the whole stream, e.g. 15 / (15 + 1100) × 100 ≈ 1.35 %,
            // and does not depend on the previous totals.
            double totalPacketsLostRate = ((double) obj.get("total_packets_lost").getAsInt() /
                    (((double) obj.get("total_packets_lost").getAsInt() + (double) obj.get("total_packets_received").getAsLong()))) * 100;
            totalPacketsLostRate = Double.isNaN(totalPacketsLostRate) ? 0.0 : totalPacketsLostRate;
            obj.addProperty("total_packets_lost_rate", totalPacketsLostRate);
        }

        return obj;
    }

    /**
     * Gathers inbound video RTP counters, receiver and sender video track details and capture
     * source size into one object; the previous totals play the same role as in the audio method.
     */
    static JsonObject getVideoStreamProperties(Map<String, RTCStats> rtcStatsMap, long prevTotalPacketsReceived, int prevTotalPacketsLost) {
        JsonObject obj = new JsonObject();
        for (Map.Entry<String, RTCStats> entry : rtcStatsMap.entrySet()) {
            if (entry.getKey().startsWith("RTCInboundRTPVideoStream")) {
                if (entry.getValue() == null) {
                    continue;
                }
                Map<String, Object> members = entry.getValue().getMembers();
                try {
                    if (members.containsKey("codecId") && members.get("codecId") instanceof String) {
                        // Resolves the codec through the referenced codec report, exactly as in
                        // the audio path.
                        obj.addProperty(
                                "codec", (String) rtcStatsMap.get(members.get("codecId")).getMembers().get("mimeType")
                        );
                    }
                } catch (Exception ignored) {}
                try {
                    if (members.containsKey("firCount") && members.get("firCount") instanceof Long) {
                        obj.addProperty("fir_count", (long) members.get("firCount"));
                    }
                } catch (Exception ignored) { }
                try {
                    if (members.containsKey("pliCount") && members.get("pliCount") instanceof Long) {
                        obj.addProperty("pli_count", (long) members.get("pliCount"));
                    }
                } catch (Exception ignored) { }
                try {
                    if (members.containsKey("nackCount") && members.get("nackCount") instanceof Long) {
                        obj.addProperty("nack_count", (long) members.get("nackCount"));
                    }
                } catch (Exception ignored) { }
                try {
                    // qpSum, bytesReceived and headerBytesReceived are kept only when they arrive
                    // as BigInteger; any other numeric type is dropped by the type check.
                    if (members.containsKey("qpSum") && members.get("qpSum") instanceof BigInteger) {
                        obj.addProperty("qp_sum", (BigInteger) members.get("qpSum"));
                    }
                } catch (Exception ignored) { }
                try {
                    if (members.containsKey("bytesReceived") && members.get("bytesReceived") instanceof BigInteger) {
                        obj.addProperty("bytes_received", (BigInteger) members.get("bytesReceived"));
                    }
                } catch (Exception ignored) { }
                try {
                    if (members.containsKey("packetsReceived") && members.get("packetsReceived") instanceof Long) {
                        obj.addProperty("total_packets_received", (long) members.get("packetsReceived"));
                    }
                } catch (Exception ignored) { }
                try {
                    if (members.containsKey("headerBytesReceived") && members.get("headerBytesReceived") instanceof BigInteger) {
                        obj.addProperty("header_bytes_received", (BigInteger) members.get("headerBytesReceived"));
                    }
                } catch (Exception ignored) { }
                try {
                    // packetsLost must be an Integer while packetsReceived must be a Long,
                    // matching the getAsInt and getAsLong reads in the rate calculation.
                    if (members.containsKey("packetsLost") && members.get("packetsLost") instanceof Integer) {
                        obj.addProperty("total_packets_lost", (int) members.get("packetsLost"));
                    }
                } catch (Exception ignored) { }
                try {
                    if (members.containsKey("framesDecoded") && members.get("framesDecoded") instanceof Long) {
                        obj.addProperty("frames_decoded", (long) members.get("framesDecoded"));
                    }
                } catch (Exception ignored) { }
                try {
                    if (members.containsKey("keyFramesDecoded") && members.get("keyFramesDecoded") instanceof Long) {
                        obj.addProperty("key_frames_decoded", (long) members.get("keyFramesDecoded"));
                    }
                } catch (Exception ignored) { }
                try {
                    if (members.containsKey("totalInterFrameDelay") && members.get("totalInterFrameDelay") instanceof Double) {
                        // Inter-frame delay and decode time sums are copied as raw cumulative
                        // doubles; no per-interval difference is taken for them.
                        obj.addProperty("total_inter_frame_delay", (double) members.get("totalInterFrameDelay"));
                    }
                } catch (Exception ignored) { }
                try {
                    if (members.containsKey("totalSquaredInterFrameDelay") && members.get("totalSquaredInterFrameDelay") instanceof Double) {
                        obj.addProperty("total_squared_inter_frame_delay", (double) members.get("totalSquaredInterFrameDelay"));
                    }
                } catch (Exception ignored) { }
                try {
                    if (members.containsKey("totalDecodeTime") && members.get("totalDecodeTime") instanceof Double) {
                        obj.addProperty("total_decode_time", (double) members.get("totalDecodeTime"));
                    }
                } catch (Exception ignored) { }
            } else if (entry.getKey().startsWith("RTCMediaStreamTrack_receiver")) {
                if (entry.getValue() == null) {
                    continue;
                }
                Map<String, Object> members = entry.getValue().getMembers();
                try {
                    // Receiver tracks that are not video, or that have no kind, are skipped with
                    // continue so their frame sizes never mix with audio tracks.
                    if (!members.containsKey("kind") || !members.get("kind").equals("video")) {
                        continue;
                    }
                } catch (Exception ignored) { }
                try {
                    if (members.containsKey("frameWidth") && members.get("frameWidth") instanceof Long) {
                        // The received_ prefix keeps the remote stream's resolution apart from the
                        // sent_ values taken from sender tracks.
                        obj.addProperty("received_frame_width", (long) members.get("frameWidth"));
                    }
                } catch (Exception ignored) { }
                try {
                    if (members.containsKey("frameHeight") && members.get("frameHeight") instanceof Long) {
                        obj.addProperty("received_frame_height", (long) members.get("frameHeight"));
                    }
                } catch (Exception ignored) { }
                try {
                    if (members.containsKey("framesReceived") && members.get("framesReceived") instanceof Long) {
                        obj.addProperty("frames_received", (long) members.get("framesReceived"));
                    }
                } catch (Exception ignored) { }
                try {
                    if (members.containsKey("framesDropped") && members.get("framesDropped") instanceof Long) {
                        obj.addProperty("frames_dropped", (long) members.get("framesDropped"));
                    }
                } catch (Exception ignored) { }
                try {
                    if (members.containsKey("freezeCount") && members.get("freezeCount") instanceof Long) {
                        obj.addProperty("freeze_count", (long) members.get("freezeCount"));
                    }
                } catch (Exception ignored) { }
                try {
                    if (members.containsKey("pauseCount") && members.get("pauseCount") instanceof Long) {
                        obj.addProperty("pause_count", (long) members.get("pauseCount"));
                    }
                } catch (Exception ignored) { }
                try {
                    if (members.containsKey("jitterBufferDelay") && members.get("jitterBufferDelay") instanceof Double) {
                        // The jitter buffer delay is copied as a raw cumulative double; it is not
                        // scaled the way the audio jitter is.
                        obj.addProperty("jitter_buffer_delay", (double) members.get("jitterBufferDelay"));
                    }
                } catch (Exception ignored) { }
                try {
                    if (members.containsKey("jitterBufferEmittedCount") && members.get("jitterBufferEmittedCount") instanceof BigInteger) {
                        obj.addProperty("jitter_buffer_emitted_count", (BigInteger) members.get("jitterBufferEmittedCount"));
                    }
                } catch (Exception ignored) { }
                try {
                    if (members.containsKey("totalFreezesDuration") && members.get("totalFreezesDuration") instanceof Double) {
                        obj.addProperty("total_freezes_duration", (double) members.get("totalFreezesDuration"));
                    }
                } catch (Exception ignored) { }
                try {
                    if (members.containsKey("totalPausesDuration") && members.get("totalPausesDuration") instanceof Double) {
                        obj.addProperty("total_pauses_duration", (double) members.get("totalPausesDuration"));
                    }
                } catch (Exception ignored) { }
                try {
                    if (members.containsKey("totalFramesDuration") && members.get("totalFramesDuration") instanceof Double) {
                        obj.addProperty("total_frames_duration", (double) members.get("totalFramesDuration"));
                    }
                } catch (Exception ignored) { }
                try {
                    if (members.containsKey("sumOfSquaredFramesDuration") && members.get("sumOfSquaredFramesDuration") instanceof Double) {
                        obj.addProperty("sum_of_squared_frames_duration", (double) members.get("sumOfSquaredFramesDuration"));
                    }
                } catch (Exception ignored) { }
            } else if (entry.getKey().startsWith("RTCMediaStreamTrack_sender")) {
                if (entry.getValue() == null) {
                    continue;
                }
                Map<String, Object> members = entry.getValue().getMembers();
                try {
                    // Applies the same video-only filter to sender tracks; only their frame width
                    // and height are recorded.
                    if (!members.containsKey("kind") || !members.get("kind").equals("video")) {
                        continue;
                    }
                } catch (Exception ignored) { }
                try {
                    if (members.containsKey("frameWidth") && members.get("frameWidth") instanceof Long) {
                        obj.addProperty("sent_frame_width", (long) members.get("frameWidth"));
                    }
                } catch (Exception ignored) { }
                try {
                    if (members.containsKey("frameHeight") && members.get("frameHeight") instanceof Long) {
                        obj.addProperty("sent_frame_height", (long) members.get("frameHeight"));
                    }
                } catch (Exception ignored) { }
            } else if (entry.getKey().startsWith("RTCVideoSource")) {
                if (entry.getValue() == null) {
                    continue;
                }
                Map<String, Object> members = entry.getValue().getMembers();
                try {
                    if (members.containsKey("width") && members.get("width") instanceof Long) {
                        obj.addProperty("video_source_width", (long) members.get("width"));
                    }
                } catch (Exception ignored) { }
                try {
                    if (members.containsKey("height") && members.get("height") instanceof Long) {
                        obj.addProperty("video_source_height", (long) members.get("height"));
                    }
                } catch (Exception ignored) { }
                try {
                    // framesPerSecond is kept only when it arrives as a Long; a fractional rate
                    // delivered as Double is dropped.
                    if (members.containsKey("framesPerSecond") && members.get("framesPerSecond") instanceof Long) {
                        obj.addProperty("video_source_frames_per_second", (long) members.get("framesPerSecond"));
                    }
                } catch (Exception ignored) { }
            }
        }

        // Unlike the audio path, video always emits the interval packets_lost, packets_received
        // and packets_lost_rate once both counters exist, and computes no MOS.
        if (obj.has("total_packets_lost") && obj.has("total_packets_received")) {
            int packetsLost = obj.get("total_packets_lost").getAsInt() - prevTotalPacketsLost;
            long packetsReceived = obj.get("total_packets_received").getAsLong() - prevTotalPacketsReceived;
            double packetsLostRate = ((double) packetsLost / ((double) packetsLost + (double) packetsReceived)) * 100;
            packetsLostRate = Double.isNaN(packetsLostRate) ? 0.0 : packetsLostRate;
            obj.addProperty("packets_lost", packetsLost);
            // Unlike the audio sample, the interval received count is emitted so a reader can
            // weigh the interval rate.
            obj.addProperty("packets_received", packetsReceived);
            obj.addProperty("packets_lost_rate", packetsLostRate);

            // The cumulative loss rate is computed as in the audio method, with NaN mapped to 0.0
            // when both totals are zero.
            double totalPacketsLostRate = ((double) obj.get("total_packets_lost").getAsInt() /
                    (((double) obj.get("total_packets_lost").getAsInt() + (double) obj.get("total_packets_received").getAsLong()))) * 100;
            totalPacketsLostRate = Double.isNaN(totalPacketsLostRate) ? 0.0 : totalPacketsLostRate;
            obj.addProperty("total_packets_lost_rate", totalPacketsLostRate);
        }

        return obj;
    }

    /**
     * Returns the timestamp of the first report in map iteration order whose key does not start
     * with RTCRemoteInbound, so the result depends on the map's ordering.
     */
    private static double getTimestamp(Map<String, RTCStats> rtcStatsMap) {
        for (Map.Entry<String, RTCStats> entry : rtcStatsMap.entrySet()) {
            if (entry.getKey().startsWith("RTCRemoteInbound")) {
                continue;
            }
            return entry.getValue().getTimestampUs();
        }
        // An empty map, or one holding only remote-inbound reports, yields 0.0.
        return 0.0;
    }

    private static String getNetworkType(Map<String, RTCStats> rtcStatsMap) {
        // Looks up a single fixed transport report id; if no report has that id, the network type
        // is reported as empty.
        RTCStats transportStat = rtcStatsMap.get("RTCTransport_0_1");
        if (transportStat == null) {
            return "";
        }

        try {
            // Follows transport → selected candidate pair → local candidate to reach networkType;
            // a missing link throws NullPointerException and a non-string id throws
            // ClassCastException, and both map to "".
            String selectedCandidatePairId = (String) transportStat.getMembers().get("selectedCandidatePairId");
            RTCStats selectedCandidateStat = rtcStatsMap.get(selectedCandidatePairId);
            String localCandidateId = (String) selectedCandidateStat.getMembers().get("localCandidateId");
            RTCStats localCandidateStat = rtcStatsMap.get(localCandidateId);
            String networkType = (String) localCandidateStat.getMembers().get("networkType");
            return networkType == null ? "" : networkType;
        } catch (ClassCastException e) {
            return "";
        } catch (NullPointerException e) {
            return "";
        }
    }

    // Estimates a mean opinion score from jitter, one-way latency (ms) and packet loss rate (%).
    private static double getMos(int jitter, int latency, double packetsLostRate) {
        // Negative inputs or a NaN loss rate return 0.0, which lies outside the 1.0–4.5 range of
        // the normal result and so marks an unusable sample.
        if (jitter < 0 || latency < 0 || Double.isNaN(packetsLostRate)) {
            return 0.0;
        }

        double R;
        // Effective latency is latency + 2 × jitter + 10 ms; below 160 it costs one R point per 40
        // ms, above it one point per 10 ms after 120, e.g. 42 + 24 + 10 = 76 gives R = 93.2 − 1.9
        // = 91.3.
        if ((double) latency + 2 * (double) jitter + 10.0 < 160) {
            R = 93.2 - (((double) latency + 2 * (double) jitter + 10.0) / 40.0);
        } else {
            R = 93.2 - (((double) latency + 2 * (double) jitter + 10.0 - 120.0) / 10.0);
        }
        // Each percent of loss removes 2.5 points, e.g. 4.76 % turns 91.3 into about 79.4.
        R = R - (packetsLostRate * 2.5);

        // R is clamped: below zero gives the floor score 1.0 and 100 or more gives the ceiling
        // 4.5.
        if (R < 0) {
            return 1.0;
        } else if (R >= 100) {
            return 4.5;
        } else {
            // Maps R onto the score curve, e.g. R = 79.4 gives 1 + 2.779 + 0.000007 × 79.4 × 19.4
            // × 20.6 ≈ 4.0.
            return 1.0 + 0.035 * R + 0.000007 * R * (R - 60.0) * (100.0 - R);
        }
    }

}
