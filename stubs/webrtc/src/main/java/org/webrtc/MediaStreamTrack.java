// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

/** A local or remote audio or video track that can be enabled and disabled. */
public class MediaStreamTrack {
  public static final String AUDIO_TRACK_KIND = "audio";
  public static final String VIDEO_TRACK_KIND = "video";

  public enum MediaType {
    MEDIA_TYPE_AUDIO,
    MEDIA_TYPE_VIDEO;
  }

  private final String id;
  private final String kind;
  private volatile boolean enabled = true;

  MediaStreamTrack(String id, String kind) {
    this.id = id;
    this.kind = kind;
  }

  public String id() {
    return id;
  }

  public String kind() {
    return kind;
  }

  public boolean enabled() {
    return enabled;
  }

  /** Returns true only when the enabled state changed. */
  public synchronized boolean setEnabled(boolean enable) {
    boolean changed = enabled != enable;
    enabled = enable;
    return changed;
  }
}
