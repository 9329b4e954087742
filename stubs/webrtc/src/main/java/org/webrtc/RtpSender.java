// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Sends one local track (or nothing) on a transceiver. */
public class RtpSender {
  private final String id = UUID.randomUUID().toString();
  private final MediaStreamTrack.MediaType mediaType;
  private volatile MediaStreamTrack track;
  private volatile List<String> streamIds;
  private volatile RtpParameters.DegradationPreference degradationPreference =
      RtpParameters.DegradationPreference.BALANCED;
  private int transaction;

  RtpSender(MediaStreamTrack.MediaType mediaType, List<String> streamIds) {
    this.mediaType = mediaType;
    this.streamIds = new ArrayList<>(streamIds);
  }

  public String id() {
    return id;
  }

  public MediaStreamTrack track() {
    return track;
  }

  /** Sets (or clears, with null) the track to send; the kind must match. */
  public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
    if (track != null) {
      String kind =
          mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
              ? MediaStreamTrack.AUDIO_TRACK_KIND
              : MediaStreamTrack.VIDEO_TRACK_KIND;
      if (!kind.equals(track.kind())) return false;
    }
    this.track = track;
    return true;
  }

  public void setStreams(List<String> streamIds) {
    this.streamIds = new ArrayList<>(streamIds);
  }

  public List<String> getStreams() {
    return Collections.unmodifiableList(streamIds);
  }

  public synchronized RtpParameters getParameters() {
    return new RtpParameters(Integer.toString(++transaction), degradationPreference);
  }

  public synchronized boolean setParameters(RtpParameters parameters) {
    if (!Integer.toString(transaction).equals(parameters.transactionId)) return false;
    degradationPreference = parameters.degradationPreference;
    return true;
  }
}
