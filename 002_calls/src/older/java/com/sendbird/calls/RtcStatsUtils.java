/*
 * Turns a WebRTC stats snapshot, a map from stats id to RTCStats, into flat JsonObject reports for
 * a call: shared call and network fields, audio metrics with a quality score, and video metrics.
 * Each report method walks the map once, picks entries by id prefix, and copies members that have
 * the expected Java type, each in its own try block so one bad member does not stop the rest. The
 * audio and video methods take the previous cumulative packet counters from the caller, so
 * per-interval loss can be computed. getIceConnection reads back the transport_info object that
 * getCommonStats writes, so it must be given that output.
 */
package com.sendbird.calls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.sendbird.calls.shadow.com.google.gson.JsonObject;

import java.math.BigInteger;
import java.util.Map;

import org.webrtc.RTCStats;

/**
 * Stateless, package-private holder of static helpers; no fields, so calls can run in any order
 * and on any thread that may use the given Context.
 */
class RtcStatsUtils {

    /**
     * Builds the shared part of every report by mixing three sources: values read from the stats
     * map, values from Android system services, and call details from the arguments. role must be
     * non-null, because toString is called on it directly.
     */
    static JsonObject getCommonStats(Context context,
                                     Map<String, RTCStats> rtcStatsMap,
                                     final String appId,
                                     final String callId,
                                     final String callerId,
                                     final String calleeId,
                                     final DirectCallUserRole role,
                                     final boolean isVideoCall) {
        JsonObject obj = new JsonObject();
        obj.addProperty("webrtc_timestamp", getTimestamp(rtcStatsMap));  // us
        obj.addProperty("device_timestamp", System.currentTimeMillis()); // ms
        // network_type and transport_info.network_type are found in different ways: this one looks
        // up one fixed transport id, while getTransportInfo scans every id starting with
        // RTCTransport. So they can differ, and one can be empty while the other is set.
        obj.addProperty("network_type", getNetworkType(rtcStatsMap));
        obj.add("transport_info", getTransportInfo(rtcStatsMap));
        obj.addProperty("app_id", appId);
        obj.addProperty("call_id", callId);
        obj.addProperty("role", role.toString());
        obj.addProperty("is_video_call", isVideoCall);
        obj.addProperty("caller_id", callerId);
        obj.addProperty("callee_id", calleeId);
        // Both device lookups go through system services and are not wrapped in try blocks, so an
        // exception there escapes from getCommonStats.
        obj.addProperty("network_operator_name", getNetworkOperatorName(context));
        obj.addProperty("wifi_signal_level", getWifiLevel(context));
        return obj;
    }


    /**
     * Collects audio metrics from inbound, outbound and remote-inbound audio entries, then derives
     * loss rates and a MOS score. The prev arguments are the cumulative counters from the previous
     * report; passing 0 for both makes the "since previous" values equal the totals.
     */
    static JsonObject getAudioStreamStats(Map<String, RTCStats> rtcStatsMap,
                                          long prevTotalPacketsReceived,
                                          int prevTotalPacketsLost) {
        JsonObject obj = new JsonObject();
        // Properties are keyed by name only, so when several entries share a prefix, the entry
        // visited last in map iteration order wins.
        for (Map.Entry<String, RTCStats> entry : rtcStatsMap.entrySet()) {
            // Inbound audio gives codec, jitter and the cumulative lost and received counters that
            // the rate maths after the loop needs.
            if (entry.getKey().startsWith("RTCInboundRTPAudioStream")) {
                if (entry.getValue() == null) continue;

                Map<String, Object> members = entry.getValue().getMembers();
                try {
                    // audio codec
                    if (members.containsKey("codecId") && members.get("codecId") instanceof String) {
                        // codecId is the id of a separate codec entry in the same map, and the
                        // codec name is that entry's mimeType member. A missing codec entry throws
                        // here, which is caught, so only the codec field is left out.
                        obj.addProperty("codec", (String) rtcStatsMap.get((String) members.get("codecId")).getMembers().get("mimeType"));
                    }
                } catch (Exception ignore) {
                }

                try {
                    // jitter: double in seconds
                    if (members.containsKey("jitter") && members.get("jitter") instanceof Double) {
                        // Seconds to whole milliseconds, truncated by the int cast: 0.0123 s
                        // becomes 12.3 and then 12.
                        obj.addProperty("jitter", (int) ((Double) members.get("jitter") * 1000));
                    }
                } catch (Exception ignore) {
                }

                try {
                    // packets lost
                    if (members.containsKey("packetsLost") && members.get("packetsLost") instanceof Integer) {
                        obj.addProperty("total_packets_lost", (Integer) members.get("packetsLost"));
                    }
                } catch (Exception ignore) {
                }

                try {
                    // packets received
                    if (members.containsKey("packetsReceived") && members.get("packetsReceived") instanceof Long) {
                        obj.addProperty("total_packets_received", (Long) members.get("packetsReceived"));
                    }
                } catch (Exception ignore) {
                }
            } else if (entry.getKey().startsWith("RTCOutboundRTPAudioStream")) {
                // The instanceof guards match the Java types the WebRTC stats members arrive as
                // (Long, Integer, Double, BigInteger). A member of any other type is skipped
                // instead of being cast.
                if (entry.getValue() == null) continue;

                try {
                    // audio
                    Map<String, Object> members = entry.getValue().getMembers();
                    if (members.containsKey("packetsSent") && members.get("packetsSent") instanceof Long) {
                        obj.addProperty("total_packets_sent", (Long) members.get("packetsSent")
                        );
                    }
                    if (members.containsKey("retransmittedPacketsSent") && members.get("retransmittedPacketsSent") instanceof BigInteger) {
                        obj.addProperty("retransmitted_packets_sent", (BigInteger) members.get("retransmittedPacketsSent")
                        );
                    }
                } catch (Exception ignore) {
                }
            } else if (entry.getKey().startsWith("RTCRemoteInboundRtpAudioStream")) {
                // Round trip time only comes from remote-inbound entries. Without it the MOS block
                // after the loop is skipped.
                Map<String, Object> members = entry.getValue().getMembers();
                try {
                    // round trip time: double in seconds
                    if (members.containsKey("roundTripTime") && members.get("roundTripTime") instanceof Double) {
                        // Same truncating conversion as jitter: 0.0876 s becomes 87 ms.
                        obj.addProperty("rtt", (int) ((Double) members.get("roundTripTime") * 1000));
                    }
                } catch (Exception ignore) {
                }
            }
        }

        // audio packets lost rate
        if (obj.has("total_packets_lost") && obj.has("total_packets_received")) {
            // packets lost since the previous stats, and MOS
            if (obj.has("jitter") && obj.has("rtt")) {
                // Counters are cumulative, so subtracting the previous snapshot gives this
                // interval's values. Example: total lost 30 with prev 20 gives 10; total received
                // 1000 with prev 510 gives 490.
                int packets_lost = obj.get("total_packets_lost").getAsInt() - prevTotalPacketsLost;
                long packets_received = obj.get("total_packets_received").getAsLong() - prevTotalPacketsReceived;
                // With those numbers, 10 / (10 + 490) * 100 = 2.0 percent. If nothing was lost or
                // received, the division is 0/0, which is NaN and is reported as 0.
                double packets_lost_rate = ((double) packets_lost / (packets_lost + packets_received)) * 100;
                packets_lost_rate = Double.isNaN(packets_lost_rate) ? 0 : packets_lost_rate;
                obj.addProperty("packets_lost_rate", packets_lost_rate);
                // getMos takes one-way latency, estimated as half the round trip time with integer
                // division, so an rtt of 87 ms gives 43 ms.
                double mos = getMos(obj.get("jitter").getAsInt(), obj.get("rtt").getAsInt() / 2, packets_lost_rate);
                obj.addProperty("packets_lost", packets_lost);
                obj.addProperty("mos", mos);
            }

            // total audio packets lost rate
            double total_packets_lost_rate = ((double) obj.get("total_packets_lost").getAsInt()
                    / (obj.get("total_packets_lost").getAsInt() + obj.get("total_packets_received").getAsLong())) * 100;
            // Cumulative rate from the raw totals, with no previous snapshot: 30 lost and 1000
            // received gives 30 / 1030 * 100, about 2.91. Unlike the MOS block, it needs only the
            // two counters, not jitter or rtt.
            total_packets_lost_rate = Double.isNaN(total_packets_lost_rate) ? 0 : total_packets_lost_rate;
            obj.addProperty("total_packets_lost_rate", total_packets_lost_rate);
        }

        return obj;
    }

    /**
     * Video version of the audio method. It covers decoder counters, received and sent track
     * sizes, capture source format, sender quality limits and rtt, plus the same interval and
     * cumulative loss rates but no MOS. The same caller-kept prev counters apply.
     */
    static JsonObject getVideoStreamProperties(Map<String, RTCStats> rtcStatsMap,
                                               long prevTotalPacketsReceived,
                                               int prevTotalPacketsLost) {
        JsonObject obj = new JsonObject();
        for (Map.Entry<String, RTCStats> entry : rtcStatsMap.entrySet()) {
            // Inbound video gives codec, feedback counts (FIR, PLI, NACK), QP sum, byte counters
            // and decoder timing totals, mostly cumulative values copied as they are.
            if (entry.getKey().startsWith("RTCInboundRTPVideoStream")) {
                if (entry.getValue() == null) continue;

                Map<String, Object> members = entry.getValue().getMembers();
                try {
                    // video codec
                    // VideoReceiverStats
                    if (members.containsKey("codecId") && members.get("codecId") instanceof String) {
                        // Same indirect lookup as for audio: the codec entry found by codecId
                        // gives the mimeType.
                        obj.addProperty("codec", (String) rtcStatsMap.get((String) members.get("codecId")).getMembers().get("mimeType"));
                    }
                } catch (Exception ignore) {
                }
                try {
                    // full intra request count
                    // VideoReceiverStats
                    if (members.containsKey("firCount") && members.get("firCount") instanceof Long) {
                        obj.addProperty("fir_count", (Long) members.get("firCount"));
                    }
                } catch (Exception ignore) {
                }
                try {
                    // picture loss indication count
                    // VideoReceiverStats
                    if (members.containsKey("pliCount") && members.get("pliCount") instanceof Long) {
                        obj.addProperty("pli_count", (Long) members.get("pliCount"));
                    }
                } catch (Exception ignore) {
                }
                try {
                    // nack count
                    // VideoReceiverStats
                    if (members.containsKey("nackCount") && members.get("nackCount") instanceof Long) {
                        obj.addProperty("nack_count", (Long) members.get("nackCount"));
                    }
                } catch (Exception ignore) {
                }
                try {
                    // sum of qp values
                    // VideoReceiverStats
                    if (members.containsKey("qpSum") && members.get("qpSum") instanceof BigInteger) {
                        obj.addProperty("qp_sum", (BigInteger) members.get("qpSum"));
                    }
                } catch (Exception ignore) {
                }

                try {
                    // bytes received
                    // VideoReceiverStats
                    if (members.containsKey("bytesReceived") && members.get("bytesReceived") instanceof BigInteger) {
                        obj.addProperty("bytes_received", (BigInteger) members.get("bytesReceived"));
                    }
                } catch (Exception ignore) {
                }

                try {
                    // packets received
                    if (members.containsKey("packetsReceived") && members.get("packetsReceived") instanceof Long) {
                        obj.addProperty("total_packets_received", (Long) members.get("packetsReceived"));
                    }
                } catch (Exception ignore) {
                }

                try {
                    // header bytes received
                    // VideoReceiverStats
                    if (members.containsKey("headerBytesReceived") && members.get("headerBytesReceived") instanceof BigInteger) {
                        obj.addProperty("header_bytes_received", (BigInteger) members.get("headerBytesReceived"));
                    }
                } catch (Exception ignore) {
                }

                try {
                    // packets lost
                    if (members.containsKey("packetsLost") && members.get("packetsLost") instanceof Integer) {
                        obj.addProperty("total_packets_lost", (Integer) members.get("packetsLost"));
                    }
                } catch (Exception ignore) {
                }

                try {
                    // frames decoded
                    // VideoReceiverStats
                    if (members.containsKey("framesDecoded") && members.get("framesDecoded") instanceof Long) {
                        obj.addProperty("frames_decoded", (Long) members.get("framesDecoded"));
                    }
                } catch (Exception ignore) {
                }

                try {
                    // key frames decoded
                    // VideoReceiverStats
                    if (members.containsKey("keyFramesDecoded") && members.get("keyFramesDecoded") instanceof Long) {
                        obj.addProperty("key_frames_decoded", (Long) members.get("keyFramesDecoded"));
                    }
                } catch (Exception ignore) {
                }

                try {
                    // total inter frame delay
                    // VideoReceiverStats
                    if (members.containsKey("totalInterFrameDelay") && members.get("totalInterFrameDelay") instanceof Double) {
                        obj.addProperty("total_inter_frame_delay", (Double) members.get("totalInterFrameDelay"));
                    }
                } catch (Exception ignore) {
                }

                try {
                    // total squared inter frame delay
                    // VideoReceiverStats
                    if (members.containsKey("totalSquaredInterFrameDelay") && members.get("totalSquaredInterFrameDelay") instanceof Double) {
                        obj.addProperty("total_squared_inter_frame_delay", (Double) members.get("totalSquaredInterFrameDelay"));
                    }
                } catch (Exception ignore) {
                }

                try {
                    // total decode time
                    // VideoReceiverStats
                    if (members.containsKey("totalDecodeTime") && members.get("totalDecodeTime") instanceof Double) {
                        obj.addProperty("total_decode_time", (Double) members.get("totalDecodeTime"));
                    }
                } catch (Exception ignore) {
                }
            } else if (entry.getKey().startsWith("RTCMediaStreamTrack_receiver")) {
                // Track entries with this prefix can be audio or video, so the kind member filters
                // them to video before any field is copied.
                if (entry.getValue() == null) continue;

                Map<String, Object> members = entry.getValue().getMembers();
                try {
                    // video receiver only
                    if (!members.containsKey("kind") || !members.get("kind").equals("video")) {
                        // continue inside the try moves to the next map entry. If the kind check
                        // itself throws, the exception is swallowed and the fields below are still
                        // read.
                        continue;
                    }
                } catch (Exception ignore) {
                }

                try {
                    // frame width
                    if (members.containsKey("frameWidth") && members.get("frameWidth") instanceof Long) {
                        obj.addProperty("received_frame_width", (Long) members.get("frameWidth"));
                    }
                } catch (Exception ignore) {
                }

                try {
                    // frame height
                    if (members.containsKey("frameHeight") && members.get("frameHeight") instanceof Long) {
                        obj.addProperty("received_frame_height", (Long) members.get("frameHeight"));
                    }
                } catch (Exception ignore) {
                }

                try {
                    // frames received
                    if (members.containsKey("framesReceived") && members.get("framesReceived") instanceof Long) {
                        obj.addProperty("frames_received", (Long) members.get("framesReceived"));
                    }
                } catch (Exception ignore) {
                }

                try {
                    // frames dropped
                    if (members.containsKey("framesDropped") && members.get("framesDropped") instanceof Long) {
                        obj.addProperty("frames_dropped", (Long) members.get("framesDropped"));
                    }
                } catch (Exception ignore) {
                }

                try {
                    // freeze count
                    if (members.containsKey("freezeCount") && members.get("freezeCount") instanceof Long) {
                        obj.addProperty("freeze_count", (Long) members.get("freezeCount"));
                    }
                } catch (Exception ignore) {
                }

                try {
                    // pause count
                    if (members.containsKey("pauseCount") && members.get("pauseCount") instanceof Long) {
                        obj.addProperty("pause_count", (Long) members.get("pauseCount"));
                    }
                } catch (Exception ignore) {
                }

                try {
                    // jitter buffer delay
                    if (members.containsKey("jitterBufferDelay") && members.get("jitterBufferDelay") instanceof Double) {
                        obj.addProperty("jitter_buffer_delay", (Double) members.get("jitterBufferDelay"));
                    }
                } catch (Exception ignore) {
                }

                try {
                    // jitter buffer emitted count
                    if (members.containsKey("jitterBufferEmittedCount") && members.get("jitterBufferEmittedCount") instanceof BigInteger) {
                        obj.addProperty("jitter_buffer_emitted_count", (BigInteger) members.get("jitterBufferEmittedCount"));
                    }
                } catch (Exception ignore) {
                }

                try {
                    // total freezes duration
                    if (members.containsKey("totalFreezesDuration") && members.get("totalFreezesDuration") instanceof Double) {
                        obj.addProperty("total_freezes_duration", (Double) members.get("totalFreezesDuration"));
                    }
                } catch (Exception ignore) {
                }

                try {
                    // total pauses duration
                    if (members.containsKey("totalPausesDuration") && members.get("totalPausesDuration") instanceof Double) {
                        obj.addProperty("total_pauses_duration", (Double) members.get("totalPausesDuration"));
                    }
                } catch (Exception ignore) {
                }

                try {
                    // total frames duration
                    if (members.containsKey("totalFramesDuration") && members.get("totalFramesDuration") instanceof Double) {
                        obj.addProperty("total_frames_duration", (Double) members.get("totalFramesDuration"));
                    }
                } catch (Exception ignore) {
                }

                try {
                    // sum of squared frames duration
                    if (members.containsKey("sumOfSquaredFramesDuration") && members.get("sumOfSquaredFramesDuration") instanceof Double) {
                        obj.addProperty("sum_of_squared_frames_duration", (Double) members.get("sumOfSquaredFramesDuration"));
                    }
                } catch (Exception ignore) {
                }
            } else if (entry.getKey().startsWith("RTCMediaStreamTrack_sender")) {
                // Sender tracks give only the sent frame size, again filtered to kind video.
                if (entry.getValue() == null) continue;

                Map<String, Object> members = entry.getValue().getMembers();
                try {
                    // video sender only
                    if (!members.containsKey("kind") || !members.get("kind").equals("video")) {
                        continue;
                    }
                } catch (Exception ignore) {
                }

                try {
                    // frame width
                    if (members.containsKey("frameWidth") && members.get("frameWidth") instanceof Long) {
                        obj.addProperty("sent_frame_width", (Long) members.get("frameWidth"));
                    }
                } catch (Exception ignore) {
                }

                try {
                    // frame height
                    if (members.containsKey("frameHeight") && members.get("frameHeight") instanceof Long) {
                        obj.addProperty("sent_frame_height", (Long) members.get("frameHeight"));
                    }
                } catch (Exception ignore) {
                }
            } else if (entry.getKey().startsWith("RTCVideoSource")) {
                // Capture source format. framesPerSecond is only taken when it arrives as a Long.
                if (entry.getValue() == null) continue;

                Map<String, Object> members = entry.getValue().getMembers();
                try {
                    // video source width
                    if (members.containsKey("width") && members.get("width") instanceof Long) {
                        obj.addProperty("video_source_width", (Long) members.get("width"));
                    }
                } catch (Exception ignore) {
                }

                try {
                    // height
                    if (members.containsKey("height") && members.get("height") instanceof Long) {
                        obj.addProperty("video_source_height", (Long) members.get("height"));
                    }
                } catch (Exception ignore) {
                }

                try {
                    // frames per second
                    if (members.containsKey("framesPerSecond") && members.get("framesPerSecond") instanceof Long) {
                        obj.addProperty("video_source_frames_per_second", (Long) members.get("framesPerSecond"));
                    }
                } catch (Exception ignore) {
                }
            } else if (entry.getKey().startsWith("RTCOutboundRTPVideoStream")) {
                // Shares total_packets_sent and retransmitted_packets_sent with the audio outbound
                // branch, because each method builds its own JsonObject. All four members here are
                // in one try block, so an exception skips the ones after it.
                if (entry.getValue() == null) continue;

                try {
                    // video
                    Map<String, Object> members = entry.getValue().getMembers();
                    if (members.containsKey("packetsSent") && members.get("packetsSent") instanceof Long) {
                        obj.addProperty("total_packets_sent", (Long) members.get("packetsSent")
                        );
                    }
                    if (members.containsKey("retransmittedPacketsSent") && members.get("retransmittedPacketsSent") instanceof BigInteger) {
                        obj.addProperty("retransmitted_packets_sent", (BigInteger) members.get("retransmittedPacketsSent")
                        );
                    }
                    // qualityLimitationReason is copied as text and
                    // qualityLimitationResolutionChanges as a count.
                    if (members.containsKey("qualityLimitationReason") && members.get("qualityLimitationReason") instanceof String) {
                        // VideoSenderStats
                        obj.addProperty("quality_limitation_reason", (String) members.get("qualityLimitationReason")
                        );
                    }
                    if (members.containsKey("qualityLimitationResolutionChanges") && members.get("qualityLimitationResolutionChanges") instanceof Long) {
                        // VideoSenderStats
                        obj.addProperty("quality_limitation_resolution_changes", (Long) members.get("qualityLimitationResolutionChanges")
                        );
                    }
                } catch (Exception ignore) {
                }
            } else if (entry.getKey().startsWith("RTCRemoteInboundRtpVideoStream")) {
                // Video rtt is stored but not used in any calculation after the loop.
                Map<String, Object> members = entry.getValue().getMembers();
                try {
                    // round trip time
                    if (members.containsKey("roundTripTime") && members.get("roundTripTime") instanceof Double) {
                        obj.addProperty("rtt", (int) ((Double) members.get("roundTripTime") * 1000));
                    }
                } catch (Exception ignore) {
                }
            }
        }

        // video packets lost rate
        if (obj.has("total_packets_lost") && obj.has("total_packets_received")) {
            // Same interval arithmetic as audio, but it runs whenever both counters exist, since
            // video computes no MOS and needs no jitter or rtt.
            int packets_lost = obj.get("total_packets_lost").getAsInt() - prevTotalPacketsLost;
            long packets_received = obj.get("total_packets_received").getAsLong() - prevTotalPacketsReceived;
            double packets_lost_rate = ((double) packets_lost / (packets_lost + packets_received)) * 100;
            packets_lost_rate = Double.isNaN(packets_lost_rate) ? 0 : packets_lost_rate;
            obj.addProperty("packets_lost", packets_lost);
            // Video also reports the interval received count, so the caller can see the rate's
            // denominator. The audio report does not include this field.
            obj.addProperty("packets_received", packets_received);
            obj.addProperty("packets_lost_rate", packets_lost_rate);

            // total video packets lost rate
            double total_packets_lost_rate = ((double) obj.get("total_packets_lost").getAsInt()
                    / (obj.get("total_packets_lost").getAsInt() + obj.get("total_packets_received").getAsLong())) * 100;
            total_packets_lost_rate = Double.isNaN(total_packets_lost_rate) ? 0 : total_packets_lost_rate;
            obj.addProperty("total_packets_lost_rate", total_packets_lost_rate);
        }

        return obj;
    }

    /**
     * Returns the microsecond timestamp of the first entry in iteration order whose id does not
     * start with RTCRemoteInbound. An empty map, or one with only such entries, gives 0.
     */
    private static double getTimestamp(Map<String, RTCStats> rtcStatsMap) {
        for (Map.Entry<String, RTCStats> entry : rtcStatsMap.entrySet()) {
            if (entry.getKey().startsWith("RTCRemoteInbound")) {
                continue;
            }
            return entry.getValue().getTimestampUs();
        }
        return 0;
    }

    /**
     * Reads the transport_info object that getCommonStats stored and turns it into an
     * IceConnection. Missing string fields become empty strings and a missing port becomes 0. A
     * null report, or one without transport_info, returns null.
     */
    static IceConnection getIceConnection(final JsonObject commonStats) {
        if (commonStats != null && commonStats.has("transport_info")) {
            try {
                JsonObject transportInfo = commonStats.get("transport_info").getAsJsonObject();
                String local_candidate_type = (transportInfo.has("candidate_type") ? transportInfo.get("candidate_type").getAsString() : "");
                String local_protocol = (transportInfo.has("protocol") ? transportInfo.get("protocol").getAsString() : "");
                String local_relay_protocol = (transportInfo.has("relay_protocol") ? transportInfo.get("relay_protocol").getAsString() : "");
                String local_ip = (transportInfo.has("ip") ? transportInfo.get("ip").getAsString() : "");
                int local_port = (transportInfo.has("port") ? transportInfo.get("port").getAsInt() : 0);
                // The constructor receives the values in a different order from how they are read
                // (candidate type, relay protocol, ip, port, protocol). Any edit must keep this
                // argument order.
                return new IceConnection(
                        local_candidate_type,
                        local_relay_protocol,
                        local_ip,
                        local_port,
                        local_protocol
                );
            } catch (Exception e) {
                // A wrong JSON type, such as a non-numeric port, is printed and turned into a null
                // result rather than thrown.
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * For each transport entry, follows two links through the map: transport to the selected
     * candidate pair by selectedCandidatePairId, then pair to the local candidate by
     * localCandidateId. It then copies that candidate's network type, address, port, protocols and
     * candidate type into one object. Later transports overwrite earlier fields.
     */
    private static JsonObject getTransportInfo(Map<String, RTCStats> rtcStatsMap) {
        JsonObject jsonObject = new JsonObject();
        String selectedCandidatePairId;
        String localCandidateId;
        for (Map.Entry<String, RTCStats> entry : rtcStatsMap.entrySet()) {
            if (entry.getKey().startsWith("RTCTransport")) {
                RTCStats transportStat = rtcStatsMap.get(entry.getKey());
                // A transport with no selected pair yet ends the whole scan and returns what was
                // gathered so far, which is empty unless an earlier transport filled it.
                if (!transportStat.getMembers().containsKey("selectedCandidatePairId")) {
                    return jsonObject;
                }
                selectedCandidatePairId = (String) transportStat.getMembers().get("selectedCandidatePairId");
                // The ids are keys of the same map, so this relies on the snapshot holding the
                // linked pair and candidate entries.
                RTCStats selectedCandidateStat = rtcStatsMap.get(selectedCandidatePairId);
                if (!selectedCandidateStat.getMembers().containsKey("localCandidateId")) {
                    return jsonObject;
                }
                localCandidateId = (String) selectedCandidateStat.getMembers().get("localCandidateId");
                RTCStats localCandidateStat = rtcStatsMap.get(localCandidateId);

                // network type
                if (localCandidateStat.getMembers().containsKey("networkType") && localCandidateStat.getMembers().get("networkType") instanceof String) {
                    String networkType = (String) localCandidateStat.getMembers().get("networkType");
                    jsonObject.addProperty("network_type", networkType);
                }
                // ip
                if (localCandidateStat.getMembers().containsKey("ip") && localCandidateStat.getMembers().get("ip") instanceof String) {
                    String ip = (String) localCandidateStat.getMembers().get("ip");
                    jsonObject.addProperty("ip", ip);
                }
                // port
                if (localCandidateStat.getMembers().containsKey("port") && localCandidateStat.getMembers().get("port") instanceof Integer) {
                    Integer port = (Integer) localCandidateStat.getMembers().get("port");
                    jsonObject.addProperty("port", port);
                }
                // protocol
                if (localCandidateStat.getMembers().containsKey("protocol") && localCandidateStat.getMembers().get("protocol") instanceof String) {
                    String protocol = (String) localCandidateStat.getMembers().get("protocol");
                    jsonObject.addProperty("protocol", protocol);
                }
                // relay protocol
                if (localCandidateStat.getMembers().containsKey("relayProtocol") && localCandidateStat.getMembers().get("relayProtocol") instanceof String) {
                    String relayProtocol = (String) localCandidateStat.getMembers().get("relayProtocol");
                    jsonObject.addProperty("relay_protocol", relayProtocol);
                }
                // candidate type
                if (localCandidateStat.getMembers().containsKey("candidateType") && localCandidateStat.getMembers().get("candidateType") instanceof String) {
                    String candidateType = (String) localCandidateStat.getMembers().get("candidateType");
                    jsonObject.addProperty("candidate_type", candidateType);
                }
            }
        }
        return jsonObject;
    }

    /**
     * Same pair-to-candidate chain as getTransportInfo, but it starts only from one fixed
     * transport id and returns just the network type, or an empty string when any link or value is
     * missing.
     */
    private static String getNetworkType(Map<String, RTCStats> rtcStatsMap) {
        RTCStats transportStat = rtcStatsMap.get("RTCTransport_0_1");
        if (transportStat == null) {
            return "";
        }
        try {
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

    /**
     * Lint's missing-permission check is suppressed here, so whatever access this system service
     * needs is left to the app.
     */
    @SuppressLint("MissingPermission")
    private static String getNetworkOperatorName(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * Uses the deprecated connection-info and static signal-level APIs, with the warnings
     * suppressed. The context is turned into the application context before the Wi-Fi service is
     * fetched.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("MissingPermission")
    private static int getWifiLevel(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Five levels means calculateSignalLevel returns a bucket from 0 to 4 for the current
        // RSSI.
        int numberOfLevels = 5;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int rssi = wifiInfo.getRssi();
        return WifiManager.calculateSignalLevel(rssi, numberOfLevels);
    }

    /**
     * Estimates a call quality score from jitter and one-way latency in milliseconds and loss in
     * percent. It builds an effective latency, turns it into a rating R, subtracts a loss penalty,
     * then maps R to MOS with a cubic curve clamped between 1 and 4.5.
     */
    private static double getMos(int jitter, int latency, double packetsLostRate) {
        /*
         * Jitter: RTP interArrivalJitter 값 (milliseconds)
         * Latency: 왕복시간(RTT)을 2로 나눈 값 (milliseconds)
         * Packet Loss Rate: 0 ~ 100 (%)
         * MOS: 1 ~ 4.5
         */
        // Make sure jitter, latency >= 0, and packetsLostRate is not `Nan`.
        if (0 <= jitter && 0 <= latency && !Double.isNaN(packetsLostRate)) {
            // Jitter counts double, plus a fixed 10 ms. Example: latency 50 and jitter 20 give 50
            // + 40 + 10 = 100.
            double intermediateValue = (double) latency + ((double) 2 * (double) jitter) + 10.0;
            double R;
            double MOS;

            // The two slopes meet at 160: 93.2 - 160/40 and 93.2 - (160-120)/10 both give 89.2, so
            // R is continuous, falling faster above 160. For 100, R = 93.2 - 2.5 = 90.7; for 200,
            // R = 85.2.
            if (intermediateValue < 160) {
                R = 93.2 - (intermediateValue / 40.0);
            } else {
                R = 93.2 - (intermediateValue - 120.0) / 10.0;
            }

            // Each loss percent costs 2.5 points, so 1% loss turns 90.7 into 88.2.
            R -= (packetsLostRate * 2.5);

            // Clamps the ends. A negative R, for example from heavy loss, gives 1, and an R of 100
            // or more gives 4.5.
            if (R < 0) {
                MOS = 1;
            } else if (R >= 100) {
                MOS = 4.5d;
            } else {
                // For R = 88.2 this is 1 + 3.087 + 0.000007 * 88.2 * 28.2 * 11.8 ≈ 4.29.
                MOS = 1 + (0.035) * R + (0.000007) * R * (R - 60) * (100 - R);
            }
            return MOS;
        } else {
            // A negative jitter or latency, or a NaN loss rate, gives 0, which is outside the 1 to
            // 4.5 range and so marks an invalid score.
            return 0d;
        }
    }
}
