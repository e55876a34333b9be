/*
 * Waveform bytes from an Android Visualizer arrive on its capture callback and are stored, and
 * each arrival triggers a redraw. In that redraw, every renderer draws into the view's full
 * bounds. link calls release first, and release also drops the renderers, so renderers must be
 * added after link or they are lost.
 */
package com.sydabex.vision.components.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

import com.sydabex.vision.components.visualizer.renderer.CircleRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws its renderers over the waveform of the linked audio; linked to no audio, they draw at
 * rest.
 */
public class VisualizerView extends View {
    private final List<CircleRenderer> mRenderers = new ArrayList<>();
    private final Rect mRect = new Rect();
    private Visualizer mVisualizer;
    private byte[] mWaveform;

    public VisualizerView(Context context) {
        super(context);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void link(Visualizer visualizer) {
        release();
        mVisualizer = visualizer;
        if (visualizer != null) {
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
                    mWaveform = waveform;
                    // postInvalidate is used because it may be called from any thread.
                    postInvalidate();
                }

                @Override
                public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) { }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
            visualizer.setEnabled(true);
        }
        invalidate();
    }

    public void addRenderer(CircleRenderer renderer) {
        mRenderers.add(renderer);
        invalidate();
    }

    /** Stops listening to the audio and takes the renderers away. */
    public void release() {
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
            // A released Visualizer can't be used again, so the field is cleared.
            mVisualizer = null;
        }
        // With no waveform, the renderers draw at rest until a new link delivers data.
        mWaveform = null;
        mRenderers.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // One Rect is reused for every draw and refreshed to the current size, so renderers follow
        // layout changes.
        mRect.set(0, 0, getWidth(), getHeight());
        for (CircleRenderer renderer : mRenderers) {
            renderer.render(canvas, mWaveform, mRect);
        }
    }
}
