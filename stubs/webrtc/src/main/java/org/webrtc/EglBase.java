// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

import android.view.Surface;

/**
 * An EGL context, optionally sharing with another. The JVM has no EGL, so the stand-in keeps only
 * the bookkeeping: which context it shares, whether it has a surface and whether it was released.
 */
public class EglBase {
  /** Handle of an EGL context, to share it with other EglBase instances. */
  public interface Context {}

  public static final int[] CONFIG_RECORDABLE = new int[] {1};

  private final Context context = new Context() {};
  private final Context sharedContext;
  private volatile boolean hasSurface;
  private volatile boolean released;

  private EglBase(Context sharedContext) {
    this.sharedContext = sharedContext;
  }

  public static EglBase create() {
    return new EglBase(null);
  }

  public static EglBase create(Context sharedContext) {
    return new EglBase(sharedContext);
  }

  public static EglBase create(Context sharedContext, int[] configAttributes) {
    return new EglBase(sharedContext);
  }

  public Context getEglBaseContext() {
    return context;
  }

  public void createSurface(Surface surface) {
    checkNotReleased();
    if (hasSurface) throw new RuntimeException("Already has an EGLSurface");
    hasSurface = true;
  }

  public void makeCurrent() {
    checkNotReleased();
    if (!hasSurface) throw new RuntimeException("No EGLSurface - can't make current");
  }

  public void swapBuffers() {
    checkNotReleased();
    if (!hasSurface) throw new RuntimeException("No EGLSurface - can't swap buffers");
  }

  public void release() {
    released = true;
    hasSurface = false;
  }

  private void checkNotReleased() {
    if (released) throw new RuntimeException("This object has been released");
  }
}
