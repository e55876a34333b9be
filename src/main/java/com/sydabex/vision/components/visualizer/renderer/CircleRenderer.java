package com.sydabex.vision.components.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A circle in the middle of the view, of the given radius at rest, that grows with the loudness
 * of the waveform (8-bit unsigned samples, 128 = silence).
 */
public class CircleRenderer {
    private final Paint mPaint;
    private final float mRadius;

    public CircleRenderer(Paint paint, float radius) {
        mPaint = paint;
        mRadius = radius;
    }

    public void render(Canvas canvas, byte[] waveform, Rect rect) {
        float loudness = 0;
        if (waveform != null && waveform.length > 0) {
            for (byte sample : waveform) {
                loudness = Math.max(loudness, Math.abs((sample & 0xFF) - 128) / 128f);
            }
        }
        canvas.drawCircle(rect.exactCenterX(), rect.exactCenterY(), mRadius * (1 + loudness), mPaint);
    }
}
