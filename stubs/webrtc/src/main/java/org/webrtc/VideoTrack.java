// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A video track, local (fed by its VideoSource) or remote (fed by its receiver). While disabled it
 * hands its sinks black frames of the same size, as the engine does.
 */
public class VideoTrack extends MediaStreamTrack {
  private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();
  private volatile int lastWidth;
  private volatile int lastHeight;
  private volatile long framesDelivered;
  private volatile VideoSource source;

  VideoTrack(String id) {
    super(id, VIDEO_TRACK_KIND);
  }

  public void addSink(VideoSink sink) {
    if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
    sinks.addIfAbsent(sink);
  }

  void deliver(VideoFrame frame) {
    lastWidth = frame.getRotatedWidth();
    lastHeight = frame.getRotatedHeight();
    framesDelivered++;
    if (enabled()) {
      for (VideoSink sink : sinks) sink.onFrame(frame);
    } else {
      VideoFrame black = VideoFrame.plain(lastWidth, lastHeight, 0, frame.getTimestampNs());
      for (VideoSink sink : sinks) sink.onFrame(black);
      black.release();
    }
  }

  int lastWidth() {
    return lastWidth;
  }

  int lastHeight() {
    return lastHeight;
  }

  void setSource(VideoSource source) {
    this.source = source;
  }

  VideoSource source() {
    return source;
  }

  long framesDelivered() {
    return framesDelivered;
  }
}
