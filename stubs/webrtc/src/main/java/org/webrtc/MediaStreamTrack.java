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
  private volatile boolean disposed;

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

  /** Returns true only when the enabled state changed; a disposed track throws. */
  public synchronized boolean setEnabled(boolean enable) {
    if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
    boolean changed = enabled != enable;
    enabled = enable;
    return changed;
  }

  /** Releases the track; it can no longer be enabled or disabled. */
  public synchronized void dispose() {
    disposed = true;
  }
}
