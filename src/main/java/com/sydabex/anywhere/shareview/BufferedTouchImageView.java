package com.sydabex.anywhere.shareview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.sydabex.anywhere.controllers.ANWMemoryController;
import com.sydabex.anywhere.controllers.ImageController;
import com.sydabex.common.util.ANWDebug;

/**
 * A TouchImageView with a buffer bitmap drawn over its image, through the same image matrix, so
 * that what is drawn into the buffer (app share patches, annotations) follows the zoom and the
 * pan. A buffer made here (newCanvasBuffer) is recycled by recycleBitmaps; one lent by another
 * (setCanvasBuffer) is only let go.
 */
public class BufferedTouchImageView extends TouchImageView {
	private static final String TAG = BufferedTouchImageView.class.getSimpleName();

	protected final Object bufferedBitmapToken = new Object();
	protected ImageController.BitmapWithKey bufferedBitmapWithKey = null;
	protected Paint paintBuffer = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Canvas canvasBuffer = null;
	private boolean ownBuffer = false;

	public BufferedTouchImageView(Context context) {
		super(context);
	}

	public BufferedTouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BufferedTouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Null while there is no buffer. */
	public Canvas getCanvasBuffer() {
		synchronized (bufferedBitmapToken) {
			return canvasBuffer;
		}
	}

	/** A new buffer of the bitmap's size, holding a copy of it. */
	public void newCanvasBuffer(Bitmap bitmap) {
		newCanvasBuffer(bitmap.getWidth(), bitmap.getHeight());
		synchronized (bufferedBitmapToken) {
			if (canvasBuffer != null) {
				canvasBuffer.drawBitmap(bitmap, 0, 0, null);
			}
		}
	}

	/** A new transparent buffer. */
	public void newCanvasBuffer(int width, int height) {
		synchronized (bufferedBitmapToken) {
			releaseBuffer();
			try {
				bufferedBitmapWithKey = ImageController.getInstance().createBitmap(width, height, Bitmap.Config.ARGB_8888, "canvasBuffer");
				canvasBuffer = new Canvas(bufferedBitmapWithKey.bitmap);
				ownBuffer = true;
			} catch (OutOfMemoryError e) {
				ANWMemoryController.getInstance().outOfMemoryError(e);
			} catch (Exception e) {
				ANWDebug.log(TAG, e);
			}
		}
	}

	/** Shows another's buffer, drawn on by its owner. */
	public void setCanvasBuffer(Canvas canvas, ImageController.BitmapWithKey bitmapWithKey) {
		synchronized (bufferedBitmapToken) {
			releaseBuffer();
			canvasBuffer = canvas;
			bufferedBitmapWithKey = bitmapWithKey;
			ownBuffer = false;
		}
	}

	/** Draws again, from any thread. */
	public void refresh() {
		postInvalidate();
	}

	public void recycleBitmaps() {
		synchronized (bufferedBitmapToken) {
			releaseBuffer();
		}
	}

	private void releaseBuffer() {
		if (ownBuffer && bufferedBitmapWithKey != null) {
			ImageController.getInstance().recycleBitmap(bufferedBitmapWithKey, "canvasBuffer");
		}
		bufferedBitmapWithKey = null;
		canvasBuffer = null;
		ownBuffer = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		synchronized (bufferedBitmapToken) {
			if (bufferedBitmapWithKey != null && bufferedBitmapWithKey.bitmap != null && !bufferedBitmapWithKey.bitmap.isRecycled()) {
				canvas.drawBitmap(bufferedBitmapWithKey.bitmap, getImageMatrix(), null);
			}
		}
	}
}
