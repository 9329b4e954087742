// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

import android.graphics.Matrix;

/**
 * Draws a frame onto the current EGL surface. There is no GL on the JVM, so nothing reaches the
 * surface; the frame is only checked to still be valid.
 */
public class VideoFrameDrawer {
  public VideoFrameDrawer() {}

  public void drawFrame(
      VideoFrame frame,
      RendererCommon.GlDrawer drawer,
      Matrix additionalRenderMatrix,
      int viewportX,
      int viewportY,
      int viewportWidth,
      int viewportHeight) {
    if (frame.getRotatedWidth() <= 0 || frame.getRotatedHeight() <= 0) {
      throw new IllegalArgumentException("Frame has no size");
    }
  }

  public void release() {}
}
