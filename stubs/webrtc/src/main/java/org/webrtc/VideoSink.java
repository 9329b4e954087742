// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

/** Receives video frames. */
public interface VideoSink {
  void onFrame(VideoFrame frame);
}
