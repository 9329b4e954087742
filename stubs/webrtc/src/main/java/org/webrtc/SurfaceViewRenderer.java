// Stand-in for the native WebRTC media engine (org.webrtc), which cannot load on the JVM.
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A view that renders the frames it is given. Without GL nothing is drawn on screen; frames are
 * counted, renderer events are raised, and frame listeners get a bitmap of the next frame.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  private final Object lock = new Object();
  private final List<ListenerAndScale> frameListeners = new ArrayList<>();
  private boolean initialized;
  private boolean mirror;
  private RendererCommon.RendererEvents rendererEvents;
  private boolean firstFrameRendered;
  private int frameWidth;
  private int frameHeight;
  private int frameRotation;

  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public SurfaceViewRenderer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    synchronized (lock) {
      if (initialized) throw new IllegalStateException("Already initialized");
      initialized = true;
      this.rendererEvents = rendererEvents;
      firstFrameRendered = false;
      frameWidth = 0;
      frameHeight = 0;
      frameRotation = 0;
    }
  }

  /** Stops rendering; the renderer can be initialized again afterwards. */
  public void release() {
    synchronized (lock) {
      initialized = false;
      rendererEvents = null;
      frameListeners.clear();
    }
  }

  public void setMirror(boolean mirror) {
    synchronized (lock) {
      // The flag is only stored and nothing reads it, so neither frames nor listener bitmaps are
      // mirrored, unlike the library's renderer, which flips its drawing horizontally.
      this.mirror = mirror;
    }
  }

  public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
    synchronized (lock) {
      frameListeners.add(new ListenerAndScale(listener, scale));
    }
  }

  public void removeFrameListener(EglRenderer.FrameListener listener) {
    synchronized (lock) {
      Iterator<ListenerAndScale> iterator = frameListeners.iterator();
      while (iterator.hasNext()) {
        if (iterator.next().listener == listener) iterator.remove();
      }
    }
  }

  @Override
  public void onFrame(VideoFrame frame) {
    List<ListenerAndScale> listeners;
    RendererCommon.RendererEvents events;
    boolean first;
    boolean resized;
    synchronized (lock) {
      // Frames before init or after release are dropped.
      if (!initialized) return;
      first = !firstFrameRendered;
      firstFrameRendered = true;
      resized =
          frame.getBuffer().getWidth() != frameWidth
              || frame.getBuffer().getHeight() != frameHeight
              || frame.getRotation() != frameRotation;
      frameWidth = frame.getBuffer().getWidth();
      frameHeight = frame.getBuffer().getHeight();
      frameRotation = frame.getRotation();
      events = rendererEvents;
      listeners = new ArrayList<>(frameListeners);
      frameListeners.clear();
    }
    if (events != null) {
      if (first) events.onFirstFrameRendered();
      if (resized) events.onFrameResolutionChanged(frameWidth, frameHeight, frameRotation);
    }
    for (ListenerAndScale entry : listeners) {
      int width = (int) (frame.getRotatedWidth() * entry.scale);
      int height = (int) (frame.getRotatedHeight() * entry.scale);
      if (width == 0 || height == 0) {
        entry.listener.onFrame(null);
        continue;
      }
      int luma = VideoFrame.lumaOf(frame);
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      // Each listener gets a bitmap of the scaled size filled with one grey level taken from the
      // frame's luma, not a picture of the frame's pixels as the library's renderer gives.
      bitmap.eraseColor(Color.rgb(luma, luma, luma));
      entry.listener.onFrame(bitmap);
    }
  }

  private static final class ListenerAndScale {
    final EglRenderer.FrameListener listener;
    final float scale;

    ListenerAndScale(EglRenderer.FrameListener listener, float scale) {
      this.listener = listener;
      this.scale = scale;
    }
  }
}
