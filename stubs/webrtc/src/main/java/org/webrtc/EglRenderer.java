// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

import android.graphics.Bitmap;

/** The renderer behind SurfaceViewRenderer; only its frame listener type is used. */
public class EglRenderer {
  /** Gets one rendered frame as a bitmap; it is dropped after that one frame. */
  public interface FrameListener {
    void onFrame(Bitmap frame);
  }

  private EglRenderer() {}
}
