// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

/** Loads a native library by name; the stand-in engine has none of its own to load. */
public interface NativeLibraryLoader {
  boolean load(String name);
}
