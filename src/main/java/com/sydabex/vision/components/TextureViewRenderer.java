package com.sydabex.vision.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.TextureView;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * WebRTC video renderer on a TextureView (the TextureView twin of org.webrtc.SurfaceViewRenderer). Between init and
 * release each frame is drawn on the view's canvas, scaled as setScalingType says and mirrored when setMirror asks.
 * Frames arrive on the capture thread and the set-up calls come from any thread: lockCanvas may be used off the UI
 * thread, and none of these methods touches the view hierarchy.
 */
public class TextureViewRenderer extends TextureView implements VideoSink {
	private final Object mLock = new Object();
	private final Paint mPaint = new Paint();
	private RendererCommon.ScalingType mScalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
	private boolean mInitialized;
	private boolean mMirror;

	public TextureViewRenderer(Context context) {
		super(context);
	}

	public TextureViewRenderer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Starts drawing the frames; calling it again before release is harmless.
	 */
	public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
		synchronized (mLock) {
			mInitialized = true;
		}
	}

	public void setScalingType(RendererCommon.ScalingType scalingType) {
		synchronized (mLock) {
			mScalingType = scalingType;
		}
	}

	/**
	 * No effect: the frames are scaled on the canvas.
	 */
	public void setEnableHardwareScaler(boolean enabled) {
	}

	public void setMirror(boolean mirror) {
		synchronized (mLock) {
			mMirror = mirror;
		}
	}

	/**
	 * Stops drawing the frames until the next init.
	 */
	public void release() {
		synchronized (mLock) {
			mInitialized = false;
		}
	}

	@Override
	public void onFrame(VideoFrame frame) {
		synchronized (mLock) {
			if (!mInitialized) {
				return;
			}
			// Null while the view has no surface texture (not attached, or not yet laid out).
			Canvas canvas = lockCanvas();
			if (canvas == null) {
				return;
			}
			Point size = RendererCommon.getDisplaySize(mScalingType, frame.getRotatedWidth() / (float) frame.getRotatedHeight(),
					canvas.getWidth(), canvas.getHeight());
			int left = (canvas.getWidth() - size.x) / 2;
			int top = (canvas.getHeight() - size.y) / 2;
			canvas.drawColor(Color.BLACK);
			canvas.scale(mMirror ? -1 : 1, 1, canvas.getWidth() / 2f, 0);
			mPaint.setColor(frame.getColor());
			canvas.drawRect(left, top, left + size.x, top + size.y, mPaint);
			unlockCanvasAndPost(canvas);
		}
	}
}
