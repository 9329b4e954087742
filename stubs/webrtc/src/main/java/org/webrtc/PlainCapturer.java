// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

import android.content.Context;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A capturer that, while started, delivers plain frames of the asked-for size at the asked-for
 * rate on the capture thread (the SurfaceTextureHelper's, or its own).
 */
abstract class PlainCapturer implements VideoCapturer {
  private ScheduledExecutorService thread;
  private boolean ownThread;
  private CapturerObserver observer;
  private ScheduledFuture<?> capture;
  private int width;
  private int height;
  private int framerate;
  private long frameCount;
  private boolean disposed;

  @Override
  public synchronized void initialize(
      SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
    if (ownThread) thread.shutdown();
    ownThread = surfaceTextureHelper == null;
    thread = ownThread ? EngineThreads.newThread("CaptureThread") : surfaceTextureHelper.thread();
    observer = capturerObserver;
  }

  @Override
  public synchronized void startCapture(int width, int height, int framerate) {
    if (disposed || thread == null) return;
    if (capture != null) capture.cancel(false);
    this.width = width;
    this.height = height;
    this.framerate = framerate > 0 ? framerate : 30;
    CapturerObserver observer = this.observer;
    EngineThreads.post(
        thread,
        () -> {
          onStarted();
          if (observer != null) observer.onCapturerStarted(true);
        });
    schedule();
  }

  @Override
  public void stopCapture() throws InterruptedException {
    Future<?> stopped;
    synchronized (this) {
      if (capture == null) return;
      capture.cancel(false);
      capture = null;
      CapturerObserver observer = this.observer;
      Runnable stop =
          () -> {
            onStopped();
            if (observer != null) observer.onCapturerStopped();
          };
      if (thread.isShutdown()) {
        stop.run();
        return;
      }
      stopped = thread.submit(stop);
    }
    // As the engine does, this returns once capture has stopped.
    try {
      stopped.get(2, TimeUnit.SECONDS);
    } catch (ExecutionException | java.util.concurrent.TimeoutException e) {
      // The stop task failed or the thread is busy; capture is cancelled either way.
    }
  }

  @Override
  public synchronized void changeCaptureFormat(int width, int height, int framerate) {
    this.width = width;
    this.height = height;
    this.framerate = framerate > 0 ? framerate : 30;
    if (capture != null) {
      capture.cancel(false);
      schedule();
    }
  }

  @Override
  public void dispose() {
    try {
      stopCapture();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    synchronized (this) {
      disposed = true;
      if (ownThread && thread != null) thread.shutdown();
    }
  }

  /** Runs on the capture thread when capture starts. */
  void onStarted() {}

  /** Runs on the capture thread for each frame, before it is delivered. */
  void onFrame(long frameNumber) {}

  /** Runs on the capture thread when capture stops. */
  void onStopped() {}

  synchronized ScheduledExecutorService thread() {
    return thread;
  }

  private void schedule() {
    if (thread.isShutdown()) return;
    long periodUs = 1_000_000L / framerate;
    int frameWidth = width;
    int frameHeight = height;
    CapturerObserver observer = this.observer;
    capture =
        thread.scheduleAtFixedRate(
            () -> {
              long number;
              synchronized (this) {
                number = frameCount++;
              }
              onFrame(number);
              if (observer == null) return;
              // The luma level cycles slowly, so consecutive frames differ.
              VideoFrame frame =
                  VideoFrame.plain(frameWidth, frameHeight, (int) (number % 220) + 16, System.nanoTime());
              observer.onFrameCaptured(frame);
              frame.release();
            },
            0,
            periodUs,
            TimeUnit.MICROSECONDS);
  }
}
