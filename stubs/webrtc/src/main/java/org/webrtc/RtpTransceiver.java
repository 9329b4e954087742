// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** A sender and receiver pair for one m-line of the SDP. */
public class RtpTransceiver {
  /** The direction a transceiver sends and receives in, as written in the SDP. */
  public enum RtpTransceiverDirection {
    SEND_RECV,
    SEND_ONLY,
    RECV_ONLY,
    INACTIVE;

    boolean sends() {
      return this == SEND_RECV || this == SEND_ONLY;
    }

    boolean receives() {
      return this == SEND_RECV || this == RECV_ONLY;
    }

    String sdpAttribute() {
      return name().replace("_", "").toLowerCase(Locale.US);
    }

    static RtpTransceiverDirection of(boolean sends, boolean receives) {
      if (sends) return receives ? SEND_RECV : SEND_ONLY;
      return receives ? RECV_ONLY : INACTIVE;
    }

    static RtpTransceiverDirection fromSdpAttribute(String attribute) {
      for (RtpTransceiverDirection direction : values()) {
        if (direction.sdpAttribute().equals(attribute)) return direction;
      }
      return null;
    }
  }

  /** Direction and stream ids of a transceiver being added. */
  public static final class RtpTransceiverInit {
    private final RtpTransceiverDirection direction;
    private final List<String> streamIds;

    public RtpTransceiverInit() {
      this(RtpTransceiverDirection.SEND_RECV);
    }

    public RtpTransceiverInit(RtpTransceiverDirection direction) {
      this(direction, Collections.emptyList());
    }

    public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) {
      this.direction = direction;
      this.streamIds = streamIds;
    }
  }

  private final MediaStreamTrack.MediaType mediaType;
  private final String mid;
  private final RtpSender sender;
  private final RtpReceiver receiver;
  private volatile RtpTransceiverDirection direction;
  /** Negotiated direction, set once both descriptions agree on this m-line. */
  private volatile RtpTransceiverDirection currentDirection;

  RtpTransceiver(MediaStreamTrack.MediaType mediaType, String mid, RtpTransceiverInit init) {
    this.mediaType = mediaType;
    this.mid = mid;
    this.direction = init.direction;
    this.sender = new RtpSender(mediaType, init.streamIds);
    String trackId = UUID.randomUUID().toString();
    this.receiver =
        new RtpReceiver(
            mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                ? new VideoTrack(trackId)
                : new AudioTrack(trackId));
  }

  public MediaStreamTrack.MediaType getMediaType() {
    return mediaType;
  }

  public String getMid() {
    return mid;
  }

  public RtpSender getSender() {
    return sender;
  }

  public RtpReceiver getReceiver() {
    return receiver;
  }

  public RtpTransceiverDirection getDirection() {
    return direction;
  }

  public RtpTransceiverDirection getCurrentDirection() {
    return currentDirection;
  }

  public boolean setDirection(RtpTransceiverDirection direction) {
    this.direction = direction;
    // Always returns true and accepts any value, null included, while the library's setDirection
    // passes the request to the native transceiver and can return false.
    return true;
  }

  void setCurrentDirection(RtpTransceiverDirection currentDirection) {
    this.currentDirection = currentDirection;
  }
}
