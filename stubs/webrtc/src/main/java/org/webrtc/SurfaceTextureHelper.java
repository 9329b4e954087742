// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

import java.util.concurrent.ScheduledExecutorService;

/**
 * The capture thread a capturer delivers its frames on. Without GL there is no texture; the
 * stand-in keeps the named thread.
 */
public class SurfaceTextureHelper {
  private final ScheduledExecutorService thread;

  private SurfaceTextureHelper(String threadName) {
    thread = EngineThreads.newThread(threadName);
  }

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper(threadName);
  }

  public void dispose() {
    thread.shutdown();
  }

  ScheduledExecutorService thread() {
    return thread;
  }
}
