// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

/** Hardware-first encoder choice. */
public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  public DefaultVideoEncoderFactory(
      EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
