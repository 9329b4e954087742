// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

/** A data channel; the stand-in never opens one. */
public class DataChannel {
}
