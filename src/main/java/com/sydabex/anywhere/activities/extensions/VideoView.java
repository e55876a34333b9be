/*
 * Draws another user's video tile. The ImageView shows the stream picture fitted on a dark gray
 * background, and onDraw adds two half-transparent white bars while paused and then the user name.
 * The setters only store their value and post an invalidate, so they can be called from any thread
 * and the next draw picks the value up.
 */
package com.sydabex.anywhere.activities.extensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

/**
 * The tile of another user's video: the pictures of the stream, the user's name at the bottom,
 * and a pause sign while the stream is paused.
 */
public class VideoView extends ImageView {

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pausePaint = new Paint();
	private String userName = "";
	private boolean paused = false;

	public VideoView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
		setBackgroundColor(Color.DKGRAY);
		textPaint.setColor(Color.WHITE);
		// The text size is 14 dp turned into pixels by the screen density; at density 2 it is 28
		// px.
		textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
		pausePaint.setColor(Color.WHITE);
		pausePaint.setAlpha(128);
	}

	public void SetUserName(String userName) {
		// A null name becomes empty, so drawText in onDraw never gets null.
		this.userName = userName == null ? "" : userName;
		postInvalidate();
	}

	public void SetPause(boolean paused) {
		this.paused = paused;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (paused) {
			// The bars cover the middle half of the height, and integer division sets their x
			// positions. For a 220 by 200 tile the bars span x 80 to 100 and 120 to 140, each from
			// y 50 to 150.
			canvas.drawRect(width / 11 * 4, height / 4, width / 11 * 5, height / 4 * 3, pausePaint);
			canvas.drawRect(width / 11 * 6, height / 4, width / 11 * 7, height / 4 * 3, pausePaint);
		}
		// The baseline sits half a text height above the bottom edge, and the text starts the same
		// distance in from the left; with 28 px text that is 14 px.
		canvas.drawText(userName, textPaint.getTextSize() / 2, height - textPaint.getTextSize() / 2, textPaint);
	}
}
