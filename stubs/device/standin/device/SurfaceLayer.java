/*
 * Stand-in for the surface of a SurfaceView (part of the device's display): Robolectric's ShadowSurfaceView never
 * creates one, so its holder's callbacks never hear of it and a canvas can't be locked on it. This shadow, registered in
 * src/test/resources/robolectric.properties, gives the view a surface the size of the view once it is laid out in a
 * window (surfaceCreated, then surfaceChanged), a new size as the view's changes, and none once it leaves the window
 * (surfaceDestroyed). A canvas locked on it draws into the surface, and what was posted last shows where the view is
 * when the display draws the window (under the view's own drawing, as the layer under a window).
 */
package standin.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(SurfaceView.class)
public class SurfaceLayer extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private final Holder holder = new Holder();
    private boolean drawing;

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        view.removeOnLayoutChangeListener(holder);
        view.addOnLayoutChangeListener(holder);
        view.removeOnAttachStateChangeListener(holder);
        view.addOnAttachStateChangeListener(holder);
    }

    @Implementation
    public void draw(Canvas canvas) {
        layer(canvas, true);
    }

    /** A view that draws nothing of its own is only dispatched to: its surface shows all the same. */
    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        layer(canvas, false);
    }

    /** The surface, then the view's own drawing; View's draw and dispatchDraw, which SurfaceView's call, come here too. */
    private void layer(Canvas canvas, boolean draw) {
        if (drawing) {
            if (draw) reflector(ViewReflector.class, view).draw(canvas);
            else reflector(ViewReflector.class, view).dispatchDraw(canvas);
            return;
        }
        drawing = true;
        try {
            holder.show(canvas);
            if (draw) reflector(SurfaceViewReflector.class, view).draw(canvas);
            else reflector(SurfaceViewReflector.class, view).dispatchDraw(canvas);
        } finally {
            drawing = false;
        }
    }

    private class Holder implements SurfaceHolder, View.OnLayoutChangeListener, View.OnAttachStateChangeListener {
        private final List<Callback> callbacks = new ArrayList<>();
        private Bitmap surface;
        private boolean posted;

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            int width = right - left, height = bottom - top;
            if (width <= 0 || height <= 0 || surface != null && surface.getWidth() == width && surface.getHeight() == height) return;
            boolean created = surface == null;
            synchronized (this) {
                surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                posted = false;
            }
            for (Callback c : new ArrayList<>(callbacks)) {
                if (created) c.surfaceCreated(this);
                c.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
            }
        }

        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            if (surface == null) return;
            for (Callback c : new ArrayList<>(callbacks)) c.surfaceDestroyed(this);
            synchronized (this) {
                surface = null;
            }
        }

        synchronized void show(Canvas canvas) {
            if (surface != null && posted) canvas.drawBitmap(surface, null, new Rect(0, 0, view.getWidth(), view.getHeight()), null);
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        /** A canvas on the surface; null while there is no surface. */
        @Override
        public Canvas lockCanvas(Rect dirty) {
            synchronized (this) {
                if (surface == null) return null;
                Canvas canvas = new Canvas(surface);
                if (dirty != null) canvas.clipRect(dirty);
                return canvas;
            }
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            synchronized (this) {
                posted = surface != null;
            }
            view.postInvalidate();
        }

        @Override
        public Rect getSurfaceFrame() {
            Bitmap s = surface;
            return s == null ? new Rect() : new Rect(0, 0, s.getWidth(), s.getHeight());
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void draw(Canvas canvas);

        @Direct
        void dispatchDraw(Canvas canvas);
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        void draw(Canvas canvas);

        @Direct
        void dispatchDraw(Canvas canvas);
    }
}
