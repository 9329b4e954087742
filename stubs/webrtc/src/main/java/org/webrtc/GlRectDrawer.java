// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

/** Draws frames as rectangles with GL. There is no GL on the JVM, so nothing is drawn. */
public class GlRectDrawer implements RendererCommon.GlDrawer {
  public GlRectDrawer() {}

  @Override
  public void release() {}
}
