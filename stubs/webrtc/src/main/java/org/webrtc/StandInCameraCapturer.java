// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

/** A capturer on one of the stand-in's cameras; switching changes the device it reports. */
final class StandInCameraCapturer extends PlainCapturer implements CameraVideoCapturer {
  private final CameraEventsHandler eventsHandler;
  private final CameraEnumerator enumerator;
  private volatile String cameraName;

  StandInCameraCapturer(String cameraName, CameraEventsHandler eventsHandler, CameraEnumerator enumerator) {
    this.cameraName = cameraName;
    this.eventsHandler = eventsHandler;
    this.enumerator = enumerator;
  }

  @Override
  public boolean isScreencast() {
    return false;
  }

  /**
   * Switches to the named device; a capturer that is not capturing yet starts on it later. The
   * result comes on the capture thread.
   */
  @Override
  public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
    Runnable task =
        () -> {
          if (!StandInCameras.exists(cameraName)) {
            if (switchEventsHandler != null) {
              switchEventsHandler.onCameraSwitchError(
                  "Attempted to switch to unknown camera device " + cameraName);
            }
            return;
          }
          this.cameraName = cameraName;
          if (switchEventsHandler != null) {
            switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
          }
        };
    java.util.concurrent.ScheduledExecutorService thread = thread();
    if (thread == null || thread.isShutdown()) {
      task.run();
    } else {
      EngineThreads.post(thread, task);
    }
  }

  @Override
  void onStarted() {
    if (eventsHandler != null) eventsHandler.onCameraOpening(cameraName);
  }

  @Override
  void onFrame(long frameNumber) {
    if (frameNumber == 0 && eventsHandler != null) eventsHandler.onFirstFrameAvailable();
  }

  @Override
  void onStopped() {
    if (eventsHandler != null) eventsHandler.onCameraClosed();
  }
}
