// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

/** Software encoder choice. */
public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
  public SoftwareVideoEncoderFactory() {}
}
