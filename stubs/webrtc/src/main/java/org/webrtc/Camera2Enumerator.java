// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

import android.content.Context;

/** Lists the stand-in's cameras (see StandInCameras) as the Camera2 API would. */
public class Camera2Enumerator implements CameraEnumerator {
  public Camera2Enumerator(Context context) {}

  public static boolean isSupported(Context context) {
    return true;
  }

  @Override
  public String[] getDeviceNames() {
    return StandInCameras.names();
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    return StandInCameras.FRONT.equals(deviceName);
  }

  @Override
  public boolean isBackFacing(String deviceName) {
    return StandInCameras.BACK.equals(deviceName);
  }

  @Override
  public CameraVideoCapturer createCapturer(
      String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new StandInCameraCapturer(deviceName, eventsHandler, this);
  }
}
