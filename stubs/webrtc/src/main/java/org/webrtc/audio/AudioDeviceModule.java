// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc.audio;

/** The audio device (microphone and playout) a PeerConnectionFactory uses. */
public interface AudioDeviceModule {
  /** Drops the caller's reference; a factory built with the module keeps it running. */
  void release();
}
