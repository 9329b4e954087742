// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

/** Lists the stand-in's cameras (see StandInCameras) as the Camera1 API would. */
public class Camera1Enumerator implements CameraEnumerator {
  public Camera1Enumerator(boolean captureToTexture) {}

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
