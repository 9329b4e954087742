// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

/** Software decoder choice. */
public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
  public SoftwareVideoDecoderFactory() {}
}
