// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

/** Types shared by the renderers. */
public class RendererCommon {
  /** Events of a renderer. */
  public interface RendererEvents {
    void onFirstFrameRendered();

    void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
  }

  /** Draws frames with GL; the stand-in draws nothing. */
  public interface GlDrawer {
    void release();
  }
}
