// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

import android.content.Context;

/** Lists the stand-in's cameras (see StandInCameras) as the Camera2 API would: the same cameras as Camera1. */
public class Camera2Enumerator extends Camera1Enumerator {
  public Camera2Enumerator(Context context) {
    super(true);
  }

  public static boolean isSupported(Context context) {
    return true;
  }
}
