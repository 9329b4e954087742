/*
 * A WebRTC SurfaceViewRenderer subclass that adds no behavior, keeping only the two standard view
 * constructors.
 */
package com.sendbird.calls;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.SurfaceViewRenderer;

public class SendBirdVideoView extends SurfaceViewRenderer {
    public SendBirdVideoView(Context context) {
        super(context);
    }

    public SendBirdVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
