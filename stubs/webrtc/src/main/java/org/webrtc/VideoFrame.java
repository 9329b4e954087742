// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A video frame: a buffer, its rotation and a capture time. The stand-in's frames are plain: each
 * buffer is one solid luma level, so no pixel data is copied around.
 */
public class VideoFrame {
  /** A reference-counted picture of a given size. */
  public interface Buffer {
    int getWidth();

    int getHeight();

    void retain();

    void release();
  }

  private final Buffer buffer;
  private final int rotation;
  private final long timestampNs;

  public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
    if (buffer == null) throw new IllegalArgumentException("buffer not allowed to be null");
    if (rotation % 90 != 0) throw new IllegalArgumentException("rotation must be a multiple of 90");
    this.buffer = buffer;
    this.rotation = rotation;
    this.timestampNs = timestampNs;
  }

  public Buffer getBuffer() {
    return buffer;
  }

  public int getRotation() {
    return rotation;
  }

  public long getTimestampNs() {
    return timestampNs;
  }

  public int getRotatedWidth() {
    return rotation % 180 == 0 ? buffer.getWidth() : buffer.getHeight();
  }

  public int getRotatedHeight() {
    return rotation % 180 == 0 ? buffer.getHeight() : buffer.getWidth();
  }

  public void retain() {
    buffer.retain();
  }

  public void release() {
    buffer.release();
  }

  /** Luma level of a stand-in frame (0..255); 0 for buffers the stand-in did not make. */
  static int lumaOf(VideoFrame frame) {
    return frame.buffer instanceof PlainBuffer ? ((PlainBuffer) frame.buffer).luma : 0;
  }

  /** A new frame of one solid luma level, with one reference held by the caller. */
  static VideoFrame plain(int width, int height, int luma, long timestampNs) {
    return new VideoFrame(new PlainBuffer(width, height, luma), 0, timestampNs);
  }

  /** The stand-in's buffer: a size and one luma level. */
  static final class PlainBuffer implements Buffer {
    private final int width;
    private final int height;
    private final int luma;
    private final AtomicInteger refCount = new AtomicInteger(1);

    PlainBuffer(int width, int height, int luma) {
      this.width = width;
      this.height = height;
      this.luma = luma;
    }

    @Override
    public int getWidth() {
      return width;
    }

    @Override
    public int getHeight() {
      return height;
    }

    @Override
    public void retain() {
      refCount.incrementAndGet();
    }

    @Override
    public void release() {
      if (refCount.decrementAndGet() < 0) {
        throw new IllegalStateException("release() called on an object with refcount < 1");
      }
    }
  }
}
