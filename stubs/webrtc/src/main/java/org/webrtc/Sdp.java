// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Writes and reads the parts of SDP text the stand-in uses: one media section per transceiver. */
final class Sdp {
  /** Payload type, codec name and clock rate (and channels) of the codecs the stand-in offers. */
  static final String[][] AUDIO_CODECS = {
    {"111", "opus/48000/2"}, {"103", "ISAC/16000"}, {"104", "ISAC/32000"},
    {"9", "G722/8000"}, {"0", "PCMU/8000"}, {"8", "PCMA/8000"},
  };
  static final String[][] VIDEO_CODECS = {{"96", "VP8/90000"}, {"98", "VP9/90000"}, {"100", "H264/90000"}};

  /** One media section ("m=" line and its attributes). */
  static final class Section {
    String kind; // "audio" or "video"
    String mid;
    RtpTransceiver.RtpTransceiverDirection direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
    String ufrag;
    String pwd;
    String setup;
    String streamId;
    String trackId;
    long ssrc;
    /** Payload type to "name/clock[/channels]", in the order of the m= line. */
    final Map<String, String> codecs = new LinkedHashMap<>();

    MediaStreamTrack.MediaType mediaType() {
      return "video".equals(kind)
          ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
          : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
    }

    /** MIME type of the first (preferred) codec, e.g. "audio/opus". */
    String preferredMimeType() {
      for (String codec : codecs.values()) return kind + "/" + codec.split("/")[0];
      return null;
    }

    String preferredPayloadType() {
      for (String payloadType : codecs.keySet()) return payloadType;
      return null;
    }
  }

  final List<Section> sections = new ArrayList<>();

  private Sdp() {}

  static Sdp parse(String text) {
    Sdp sdp = new Sdp();
    String sessionUfrag = null;
    String sessionPwd = null;
    Section current = null;
    for (String rawLine : text.split("\r?\n")) {
      String line = rawLine.trim();
      if (line.startsWith("m=")) {
        current = new Section();
        String[] parts = line.substring(2).split(" ");
        current.kind = parts[0];
        for (int i = 3; i < parts.length; i++) current.codecs.put(parts[i], "");
        sdp.sections.add(current);
      } else if (line.startsWith("a=ice-ufrag:")) {
        if (current == null) sessionUfrag = value(line); else current.ufrag = value(line);
      } else if (line.startsWith("a=ice-pwd:")) {
        if (current == null) sessionPwd = value(line); else current.pwd = value(line);
      } else if (current == null) {
        continue;
      } else if (line.startsWith("a=mid:")) {
        current.mid = value(line);
      } else if (line.startsWith("a=setup:")) {
        current.setup = value(line);
      } else if (line.startsWith("a=msid:")) {
        String[] ids = value(line).split(" ");
        current.streamId = ids[0];
        current.trackId = ids.length > 1 ? ids[1] : null;
      } else if (line.startsWith("a=ssrc:") && current.ssrc == 0) {
        try {
          current.ssrc = Long.parseLong(line.substring(7).split(" ")[0]);
        } catch (NumberFormatException ignored) {
          // Not a number: the section keeps no ssrc.
        }
      } else if (line.startsWith("a=rtpmap:")) {
        String[] parts = line.substring(9).split(" ", 2);
        if (parts.length == 2 && current.codecs.containsKey(parts[0])) current.codecs.put(parts[0], parts[1]);
      } else if (line.startsWith("a=")) {
        RtpTransceiver.RtpTransceiverDirection direction =
            RtpTransceiver.RtpTransceiverDirection.fromSdpAttribute(line.substring(2));
        if (direction != null) current.direction = direction;
      }
    }
    for (Section section : sdp.sections) {
      if (section.ufrag == null) section.ufrag = sessionUfrag;
      if (section.pwd == null) section.pwd = sessionPwd;
      if (section.mid == null) section.mid = Integer.toString(sdp.sections.indexOf(section));
      section.codecs.values().removeIf(String::isEmpty);
    }
    return sdp;
  }

  /** The ICE username fragment of the first section (all sections are bundled). */
  String ufrag() {
    return sections.isEmpty() ? null : sections.get(0).ufrag;
  }

  static String write(long sessionId, long sessionVersion, String fingerprint, List<Section> sections) {
    StringBuilder sdp = new StringBuilder();
    String loopback = InetAddress.getLoopbackAddress().getHostAddress();
    String any = anyAddress();
    line(sdp, "v=0");
    line(sdp, "o=- " + sessionId + " " + sessionVersion + " IN IP4 " + loopback);
    line(sdp, "s=-");
    line(sdp, "t=0 0");
    if (!sections.isEmpty()) {
      StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
      for (Section section : sections) bundle.append(' ').append(section.mid);
      line(sdp, bundle.toString());
    }
    line(sdp, "a=msid-semantic: WMS");
    for (Section section : sections) {
      StringBuilder m = new StringBuilder("m=" + section.kind + " 9 UDP/TLS/RTP/SAVPF");
      for (String payloadType : section.codecs.keySet()) m.append(' ').append(payloadType);
      line(sdp, m.toString());
      line(sdp, "c=IN IP4 " + any);
      line(sdp, "a=rtcp:9 IN IP4 " + any);
      line(sdp, "a=ice-ufrag:" + section.ufrag);
      line(sdp, "a=ice-pwd:" + section.pwd);
      line(sdp, "a=ice-options:trickle renomination");
      line(sdp, "a=fingerprint:sha-256 " + fingerprint);
      line(sdp, "a=setup:" + section.setup);
      line(sdp, "a=mid:" + section.mid);
      line(sdp, "a=" + section.direction.sdpAttribute());
      boolean sends = section.direction.sends() && section.trackId != null;
      if (sends) line(sdp, "a=msid:" + section.streamId + " " + section.trackId);
      line(sdp, "a=rtcp-mux");
      for (Map.Entry<String, String> codec : section.codecs.entrySet()) {
        line(sdp, "a=rtpmap:" + codec.getKey() + " " + codec.getValue());
        if (codec.getValue().startsWith("opus/")) line(sdp, "a=fmtp:" + codec.getKey() + " minptime=10;useinbandfec=1");
      }
      if (sends) {
        line(sdp, "a=ssrc:" + section.ssrc + " cname:" + section.streamId);
        line(sdp, "a=ssrc:" + section.ssrc + " msid:" + section.streamId + " " + section.trackId);
      }
    }
    return sdp.toString();
  }

  /** Codecs of kind the stand-in supports, keeping the order and payload types of the given ones. */
  static Map<String, String> supported(String kind, Map<String, String> offered) {
    Map<String, String> result = new LinkedHashMap<>();
    String[][] known = "video".equals(kind) ? VIDEO_CODECS : AUDIO_CODECS;
    for (Map.Entry<String, String> codec : offered.entrySet()) {
      String name = codec.getValue().split("/")[0].toLowerCase(Locale.US);
      for (String[] candidate : known) {
        if (candidate[1].split("/")[0].toLowerCase(Locale.US).equals(name)) {
          result.put(codec.getKey(), codec.getValue());
          break;
        }
      }
    }
    return result;
  }

  static Map<String, String> all(String kind) {
    Map<String, String> result = new LinkedHashMap<>();
    for (String[] codec : "video".equals(kind) ? VIDEO_CODECS : AUDIO_CODECS) result.put(codec[0], codec[1]);
    return result;
  }

  private static String anyAddress() {
    try {
      return InetAddress.getByAddress(new byte[4]).getHostAddress();
    } catch (java.net.UnknownHostException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String value(String line) {
    return line.substring(line.indexOf(':') + 1).trim();
  }

  private static void line(StringBuilder sdp, String line) {
    sdp.append(line).append("\r\n");
  }
}
