// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

/** A remote media stream, known by its id. */
public class MediaStream {
  public final String id;

  public MediaStream(String id) {
    this.id = id;
  }
}
