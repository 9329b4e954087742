// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

/** Makes video encoders; the stand-in encodes nothing, so this only names the choice. */
public interface VideoEncoderFactory {
}
