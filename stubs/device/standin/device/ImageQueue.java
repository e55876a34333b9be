/*
 * Stand-in for the buffer queue behind an ImageReader's surface (part of the device): under Robolectric's native
 * graphics a reader hands out an image at every acquire, whether a frame came or not, so a reader that drains its queue
 * (acquireLatestImage) never ends, and the image holds none of the pixels drawn into the surface. This shadow,
 * registered in src/test/resources/robolectric.properties, hands out an image only for a frame that the phone's
 * display posted into the reader's surface (Device, for a virtual display that mirrors the screen) and that is not
 * taken yet, with that frame's pixels, and else reports the queue empty, as a phone does.
 */
package standin.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(value = ImageReader.class, minSdk = 28, isInAndroidSdk = false, shadowPicker = ImageQueue.Picker.class,
        callNativeMethodsByDefault = true)
public class ImageQueue extends ShadowNativeImageReader {
    private static final int ACQUIRE_SUCCESS = 0;
    private static final int ACQUIRE_NO_BUFS = 1;
    private static final Map<Surface, AtomicInteger> waiting = new ConcurrentHashMap<>();
    private static final Map<Surface, Bitmap> latest = new ConcurrentHashMap<>();

    @RealObject
    private ImageReader reader;

    /** A frame posted into the surface: the reader behind it may take one more image, which shows that frame. */
    static void posted(Surface surface, Bitmap frame) {
        latest.put(surface, frame);
        waiting.computeIfAbsent(surface, s -> new AtomicInteger()).incrementAndGet();
    }

    @Implementation(minSdk = 35)
    @Override
    protected int nativeImageSetup(Image image) {
        AtomicInteger frames = waiting.get(reader.getSurface());
        if (frames == null || frames.getAndUpdate(n -> Math.max(0, n - 1)) == 0) return ACQUIRE_NO_BUFS;
        // the reader's own native half, which Robolectric's native runtime binds from SDK 35 on
        int status = ReflectionHelpers.callInstanceMethod(reader, "$$robo$$nativeImageSetup$nativeBinding",
                ClassParameter.from(Image.class, image));
        if (status != ACQUIRE_SUCCESS) return status;
        ReflectionHelpers.setField(image, "mIsImageValid", true);
        Image.Plane plane = image.getPlanes()[0];
        Bitmap rows = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(rows).drawBitmap(latest.get(reader.getSurface()), 0, 0, null);
        ByteBuffer pixels = ByteBuffer.allocate(rows.getByteCount());
        rows.copyPixelsToBuffer(pixels);
        ByteBuffer buffer = plane.getBuffer().duplicate();
        buffer.rewind();
        pixels.flip().limit(Math.min(pixels.limit(), buffer.remaining()));
        buffer.put(pixels);
        return status;
    }

    /** This queue with the native graphics, Robolectric's own reader with the legacy ones. */
    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowImageReader.class, ImageQueue.class);
        }
    }
}
