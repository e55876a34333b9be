/* Stand-in for the native WebRTC engine's SurfaceView renderer (not available): between init and release it draws each
 * frame's plain colour on the surface's canvas, scaled as setScalingType says (no GL). */
package org.webrtc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Frames that arrive before init or after release are dropped; each other frame is drawn as a
 * centred rectangle, mirrored when asked.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private final Object lock = new Object();
    private final Paint paint = new Paint();
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean initialized;
    private boolean mirror;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both arguments are ignored here, whereas the library's renderer draws with the EGL context
     * and reports to rendererEvents.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        synchronized (lock) {
            initialized = true;
        }
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        synchronized (lock) {
            this.scalingType = scalingType;
        }
    }

    /** No effect: the stand-in scales on the canvas. */
    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void setMirror(boolean mirror) {
        synchronized (lock) {
            this.mirror = mirror;
        }
    }

    public void release() {
        synchronized (lock) {
            initialized = false;
        }
    }

    @Override
    public void onFrame(VideoFrame frame) {
        synchronized (lock) {
            if (!initialized) {
                return;
            }
            Canvas canvas = getHolder().lockCanvas();
            if (canvas == null) {
                return;
            }
            Point size = RendererCommon.getDisplaySize(scalingType, frame.getRotatedWidth() / (float) frame.getRotatedHeight(),
                    canvas.getWidth(), canvas.getHeight());
            int left = (canvas.getWidth() - size.x) / 2;
            int top = (canvas.getHeight() - size.y) / 2;
            canvas.drawColor(Color.BLACK);
            canvas.scale(mirror ? -1 : 1, 1, canvas.getWidth() / 2f, 0);
            paint.setColor(frame.getColor());
            canvas.drawRect(left, top, left + size.x, top + size.y, paint);
            getHolder().unlockCanvasAndPost(canvas);
        }
    }
}
