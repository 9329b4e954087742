// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

/** The microphone source of local audio tracks. */
public class AudioSource {
  private volatile boolean disposed;

  AudioSource() {}

  public void dispose() {
    disposed = true;
  }

  boolean isDisposed() {
    return disposed;
  }
}
