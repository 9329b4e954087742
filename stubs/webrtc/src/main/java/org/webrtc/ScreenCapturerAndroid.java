// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

/**
 * Captures the screen through a media projection. The stand-in delivers plain frames of the
 * asked-for size and ends the projection (its callback's onStop) when capture stops.
 */
public class ScreenCapturerAndroid extends PlainCapturer implements VideoCapturer {
  private final Intent mediaProjectionPermissionResultData;
  private final MediaProjection.Callback mediaProjectionCallback;

  public ScreenCapturerAndroid(
      Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
    this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
    this.mediaProjectionCallback = mediaProjectionCallback;
  }

  @Override
  public boolean isScreencast() {
    return true;
  }

  @Override
  void onStopped() {
    if (mediaProjectionCallback != null) mediaProjectionCallback.onStop();
  }
}
