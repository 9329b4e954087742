package com.sendbird.calls.handler;

import android.graphics.Bitmap;

import com.sendbird.calls.SendBirdException;

/**
 * A handler interface that returns the image captured from a video view.
 */
public interface CaptureVideoViewHandler {
  /**
   * Notifies the result of the capture.
   *
   * @param bitmap The captured image, or null on failure.
   * @param e A {@link SendBirdException}.
   */
  void onCaptured(Bitmap bitmap, SendBirdException e);
}
