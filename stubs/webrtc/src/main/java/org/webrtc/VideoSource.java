// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes frames from a capturer (through getCapturerObserver) and hands them, scaled down to the
 * format asked for with adaptOutputFormat, to every track made on it.
 */
public class VideoSource {
  private final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
  private volatile boolean isScreencast;
  private volatile boolean disposed;
  private volatile int maxLandscapeWidth;
  private volatile int maxLandscapeHeight;
  private volatile int maxFps;
  private volatile int lastWidth;
  private volatile int lastHeight;
  private volatile int lastFps;
  private long lastTimestampNs;

  private final CapturerObserver capturerObserver =
      new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {}

        @Override
        public void onCapturerStopped() {}

        @Override
        public void onFrameCaptured(VideoFrame frame) {
          if (disposed) return;
          long timestampNs = frame.getTimestampNs();
          // Frames closer together than the asked-for frame rate allows are dropped.
          if (maxFps > 0 && lastTimestampNs != 0
              && timestampNs - lastTimestampNs < 900_000_000L / maxFps) {
            return;
          }
          if (lastTimestampNs != 0 && timestampNs > lastTimestampNs) {
            lastFps = (int) Math.round(1e9 / (timestampNs - lastTimestampNs));
          }
          lastTimestampNs = timestampNs;
          VideoFrame adapted = adapt(frame);
          lastWidth = adapted.getRotatedWidth();
          lastHeight = adapted.getRotatedHeight();
          for (VideoTrack track : tracks) track.deliver(adapted);
          if (adapted != frame) adapted.release();
        }
      };

  VideoSource(boolean isScreencast) {
    this.isScreencast = isScreencast;
  }

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }

  /** Frames larger than width x height (either orientation) are scaled down to fit. */
  public void adaptOutputFormat(int width, int height, int fps) {
    maxLandscapeWidth = Math.max(width, height);
    maxLandscapeHeight = Math.min(width, height);
    maxFps = fps;
  }

  public void setIsScreencast(boolean isScreencast) {
    this.isScreencast = isScreencast;
  }

  public void dispose() {
    disposed = true;
    tracks.clear();
  }

  void addTrack(VideoTrack track) {
    tracks.add(track);
  }

  int lastWidth() {
    return lastWidth;
  }

  int lastHeight() {
    return lastHeight;
  }

  int lastFps() {
    return lastFps;
  }

  private VideoFrame adapt(VideoFrame frame) {
    int width = frame.getRotatedWidth();
    int height = frame.getRotatedHeight();
    if (maxLandscapeWidth <= 0 || maxLandscapeHeight <= 0) return frame;
    int maxWidth = width >= height ? maxLandscapeWidth : maxLandscapeHeight;
    int maxHeight = width >= height ? maxLandscapeHeight : maxLandscapeWidth;
    if (width <= maxWidth && height <= maxHeight) return frame;
    double scale = Math.min((double) maxWidth / width, (double) maxHeight / height);
    int scaledWidth = Math.max(2, ((int) (width * scale)) & ~1);
    int scaledHeight = Math.max(2, ((int) (height * scale)) & ~1);
    return VideoFrame.plain(scaledWidth, scaledHeight, VideoFrame.lumaOf(frame), frame.getTimestampNs());
  }
}
