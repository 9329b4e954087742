// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

/**
 * The stand-in's cameras: one back-facing and one front-facing device, named by camera id as the
 * Camera2 API names them. Their capturers deliver plain frames.
 */
final class StandInCameras {
  static final String BACK = "0";
  static final String FRONT = "1";

  private StandInCameras() {}

  static String[] names() {
    return new String[] {BACK, FRONT};
  }

  static boolean exists(String name) {
    return BACK.equals(name) || FRONT.equals(name);
  }
}
