package com.sydabex.anywhere.controllers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.sydabex.anywhere.tools.ControllersFarm;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * This controller manage the bitmap
 */
public class ImageController implements IController {

    private static final String TAG = "ImageController";
    private final String bitmapDebugCounterToken = "bitmapDebugCounterToken";
    private final String imageViewDebugCounterToken = "imageViewDebugCounterToken";
    private int bitmapDebugCounter = 0;
    private int imageViewDebugCounter = 0;

    /**
     * Memory cache size equal to 1/8th of the available memory
     */
    private final static int MAX_MEMORY = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
    /**
     * Use 1/2 of the available memory for the memory cache
     */
    private final static int DEFAULT_CACHE_SIZE = MAX_MEMORY / 2;
    /**
     * 20 Mo
     */
    private final static int MIN_CACHE_SIZE = 20000;
    /**
     * The cache gets half of one eighth of the heap, but at least 20000 when that eighth allows
     * it. For example, an eighth of 32768 gives 20000, an eighth of 65536 gives 32768, and an
     * eighth of 16384 gives the whole 16384.
     */
    private final static int CACHE_SIZE = DEFAULT_CACHE_SIZE < MIN_CACHE_SIZE ? (MAX_MEMORY > MIN_CACHE_SIZE ? MIN_CACHE_SIZE : MAX_MEMORY) : DEFAULT_CACHE_SIZE;
    private String mBitmapResourcesToken = "mBitmapResourcesToken";
    /**
     * Bitmaps associated to a resource (Bitmap created using Decoder from a resource)
     */
    private BitmapLruCache mBitmapCache = new BitmapLruCache();
    private WeakHashMap<Bitmap, String> mBitmapsWeakReference = new WeakHashMap<>();

    public static ImageController getInstance() {
        return (ImageController) ControllersFarm.getInstance(ImageController.class);
    }

    /**
     * Log the number of Bitmap allocated
     *
     * @see this#incrementeBitmapDebugCounter(String, Bitmap, String)
     * @see this#decrementeBitmapDebugCounter(Bitmap, String)
     * @param method Method from which we call the log
     * @param bitmap concerned Bitmap with the log
     * @param warning Comment for the log
     */
    private void logBitmapDebugCounter(String method, Bitmap bitmap, String warning) {
        // More than 25 live bitmaps raises the log level to a warning.
        if (bitmapDebugCounter > 25) {
            Log.w(TAG, String.format("incrementeBitmapDebugCounter: %1$s (%2$s, %3$s, %4$s)", bitmapDebugCounter, method, bitmap.toString(), warning));
        } else {
            Log.d(TAG, String.format("incrementeBitmapDebugCounter: %1$s (%2$s, %3$s, %4$s)", bitmapDebugCounter, method, bitmap.toString(), warning));
        }
    }

    /**
     * Log the number of tracked Bitmaps which are not in the reusable set
     *
     * @param method Comment for the log
     */
    public void logBitmapsWeakReference(String method) {
        // Warns when more than 25 tracked bitmaps are still alive outside the reusable set.
        if (mBitmapsWeakReference.size() - mReusableBitmaps.size() > 25) {
            Log.w(TAG, String.format("mBitmapsWeakReference %1$s-%2$s=%3$s (%4$s)", mBitmapsWeakReference.size(), mReusableBitmaps.size(), mBitmapsWeakReference.size() - mReusableBitmaps.size(), method));
        } else {
            Log.d(TAG, String.format("mBitmapsWeakReference %1$s-%2$s=%3$s (%4$s)", mBitmapsWeakReference.size(), mReusableBitmaps.size(), mBitmapsWeakReference.size() - mReusableBitmaps.size(), method));
        }
    }

    /**
     * Increment the Bitmap alocated counter
     */
    private void incrementeBitmapDebugCounter(String method, Bitmap bitmap, String warning) {
        // Errors are swallowed so that debug logging can never stop an allocation, for example
        // when toString() is called on a null bitmap.
        try {
            synchronized (bitmapDebugCounterToken) {
                bitmapDebugCounter = bitmapDebugCounter + 1;
            }
            logBitmapDebugCounter(method, bitmap, warning);
        } catch (Exception  e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * Decrement the Bitmap alocated counter
     */
    private void decrementeBitmapDebugCounter(Bitmap bitmap, String warning) {
        try {
            synchronized (bitmapDebugCounterToken) {
                bitmapDebugCounter = bitmapDebugCounter - 1;
            }
            Log.d(TAG, "decrementeBitmapDebugCounter: " + bitmapDebugCounter + "(" + bitmap.toString() + " - " + warning + ")");
        } catch (Exception  e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * Increment the ImageView alocated counter
     */
    private void incrementImageViewDebugCounter(ImageView imageView, String iDmethod) {
        try {
            synchronized (imageViewDebugCounterToken) {
                imageViewDebugCounter = imageViewDebugCounter + 1;
            }
            Log.d(TAG, "incrementImageViewDebugCounter: " + imageViewDebugCounter + "(" + imageView.toString() + " - " + iDmethod + ")");
        } catch (Exception  e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * Decrement the ImageView alocated counter
     */
    private void decrementImageViewDebugCounter(ImageView imageView, String iDmethod) {
        try {
            synchronized (imageViewDebugCounterToken) {
                imageViewDebugCounter = imageViewDebugCounter - 1;
            }
            Log.d(TAG, "decrementImageViewDebugCounter: " + imageViewDebugCounter + "(" + imageView.toString() + " - " + iDmethod + ")");
        } catch (Exception  e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * Create a new Bitmap by copying a existing one
     *
     * @param source    Source Bitmap
     * @param iDmethod  Comment for debug
     * @return
     */
    public final BitmapWithKey createBitmap(Bitmap source, String iDmethod) {

        // The random suffix gives each created bitmap its own cache entry. A repeated key would
        // replace the earlier entry.
        String key = iDmethod + " - " + String.valueOf(Math.random());
        Bitmap bitmap = Bitmap.createBitmap(source);
        return resizeBigImages(mBitmapCache.addBitmap(key, bitmap, iDmethod));

    }

    public final BitmapWithKey createBitmapByCopy(Bitmap source, boolean bResize, String iDmethod) {

        String key = iDmethod + " - " + String.valueOf(Math.random());
        // The copy is immutable, so it will never enter the reusable set.
        Bitmap bitmap = source.copy(source.getConfig(), false);
        BitmapWithKey bitmapWithKey = mBitmapCache.addBitmap(key, bitmap, iDmethod);
        if (bResize)
            return resizeBigImages(bitmapWithKey);
        else
            return bitmapWithKey;

    }

    /**
     * Create a new Bitmap
     *
     * @param width     Width of the new Bitmap
     * @param height    Height of the new Bitmap
     * @param config    Config for the new Bitmap
     * @param iDmethod  Comment for debug
     * @see this#createBitmap(int, int, Bitmap.Config, String, boolean)
     * @return
     */
    public final BitmapWithKey createBitmap(int width, int height, Bitmap.Config config, String iDmethod) {

        return createBitmap(width, height, config, iDmethod, true);

    }

    /**
     * Create a new Bitmap
     *
     * @param width     Width of the new Bitmap
     * @param height    Height of the new Bitmap
     * @param config    Config for the new Bitmap
     * @param iDmethod  Comment for debug
     * @param bResize   Must the Bitmap can be resized? (default true)
     * @return
     */
    public final BitmapWithKey createBitmap(int width, int height, Bitmap.Config config, String iDmethod, boolean bResize) {

        String key = iDmethod + " - " + String.valueOf(Math.random());
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        BitmapWithKey bitmapWithKey = mBitmapCache.addBitmap(key, bitmap, iDmethod);
        if (bResize)
            return resizeBigImages(bitmapWithKey);
        else
            return bitmapWithKey;

    }

    /**
     * Decode a image which is in a byte array to a Bitmap
     *
     * @param data      The byte array
     * @param iDmethod  Comment for debug
     * @return
     */
    public final BitmapWithKey createBitmap(byte[] data, String iDmethod) {

        String key = iDmethod + " - " + String.valueOf(Math.random());
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null)
            return null;
        return resizeBigImages(mBitmapCache.addBitmap(key, bitmap, iDmethod));

    }

    /**
     * Create a new Bitmap by decoding a image stream
     *
     * @param stream    The image stream
     * @param iDmethod  Comment for debug
     * @param key       The Bitmap KEY for the Cache
     * @return
     */
    public final BitmapWithKey createBitmap(InputStream stream, String iDmethod, String key) {

        // The caller's key is used as given, so an existing entry with that key is replaced.
        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        if (bitmap == null)
            return null;
        return resizeBigImages(mBitmapCache.addBitmap(key, bitmap, iDmethod));

    }

    /**
     *
     * @see this#setInBitmapOptionsFromReusableSet(String, BitmapFactory.Options)
     * @param cxt               Context
     * @param res               Ressources
     * @param resId             ID of the Ressource
     * @param iDmethod          Comment for debug
     * @return
     */
    public final BitmapWithKey createBitmapFromResources(Context cxt, Resources res, int resId, String iDmethod) {
        try {
            // Resource bitmaps are keyed by resource id alone, so every caller of the same id
            // shares one entry, counted by resourceUsage. These bitmaps are never passed through
            // resizeBigImages.
            String key = Integer.toString(resId);
            synchronized (mBitmapResourcesToken) {
                BitmapWithKey bitmapWithKey = mBitmapCache.get(key);

                if (bitmapWithKey == null) {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass only reads the size into outWidth and outHeight, which
                    // canUseForInBitmap needs to choose a reusable bitmap before the real decode.
                    options.inJustDecodeBounds = true;
                    Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
                    setInBitmapOptionsFromReusableSet(key, options);
                    options.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeResource(res, resId, options);
                    bitmapWithKey = mBitmapCache.addBitmap(key, bitmap, iDmethod);
                    bitmapWithKey.resourceUsage = 1;
                } else {
                    bitmapWithKey.resourceUsage++;
                }

                return bitmapWithKey;
            }
        } catch (Exception e) {
            // Any exception in the decode path falls back to drawing resId as a vector drawable,
            // at its intrinsic size, into an ARGB_8888 bitmap. This path does not hold
            // mBitmapResourcesToken, and it always sets the usage to 1.
            try {
                String key = Integer.toString(resId);
                BitmapWithKey bitmapWithKey = mBitmapCache.get(key);
                /* Check if it's a vector resource */
                Drawable drawable = VectorDrawableCompat.create(res, resId, null);
                // Below API 21 the drawable is wrapped and mutated through DrawableCompat before
                // drawing.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    drawable = DrawableCompat.wrap(drawable).mutate();
                }
                Bitmap bmap = Bitmap.createBitmap(
                        drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                bitmapWithKey = mBitmapCache.addBitmap(key, bmap, iDmethod);
                bitmapWithKey.resourceUsage = 1;
                return bitmapWithKey;
            } catch (Exception e2) {
                Log.e(TAG, "Failed to decode image resource " + resId, e2);
                return null;
            }
        }
    }

    /**
     * resize the Bitmap using the max size for OpengGL
     *
     * @param bitmapWithKey Initial Bitmap
     * @return
     */
    public final BitmapWithKey resizeBigImages(BitmapWithKey bitmapWithKey) {
        Bitmap resizedBitmap;
        /* Resize if Height or Width > 2 048 (max size for openGL)*/
        Bitmap bitmapToResize = bitmapWithKey.bitmap;
        // Only bitmaps wider or taller than 2048 are scaled, with the longer side set to 90% of
        // 2048. For example, 4000x3000 becomes 1843x1382 (0.75 ratio), and a square image takes
        // the second branch and becomes 1843x1843.
        if ((bitmapToResize.getHeight() > 2048) || (bitmapToResize.getWidth() > 2048)) {
            if (bitmapToResize.getHeight() < bitmapToResize.getWidth()) {
                float bitmapToResizeRatio = (float) bitmapToResize.getHeight() / (float) bitmapToResize.getWidth();
                resizedBitmap = Bitmap.createScaledBitmap(bitmapToResize, (int) (2048 * 0.9), (int) (2048 * 0.9 * bitmapToResizeRatio), false);
            } else {
                float bitmapToResizeRatio = (float) bitmapToResize.getWidth() / (float) bitmapToResize.getHeight();
                resizedBitmap = Bitmap.createScaledBitmap(bitmapToResize, (int) (2048 * 0.9 * bitmapToResizeRatio), (int) (2048 * 0.9), false);
            }
            recycleBitmap(bitmapWithKey, "resizeBigImages");
            // The old entry must be released before the resized one is added, because both use the
            // same key; releasing afterwards would remove the new entry instead.
            return mBitmapCache.addBitmap(bitmapWithKey.key, resizedBitmap, "resizeBigImages");
        } else {
            return bitmapWithKey;
        }
    }

    /**
     * Decode a stream into a BitmapWithKey
     *
     * @param stream    Stream to deocide
     * @param iDmethod  Comment for debug
     * @param key       The Bitmap KEY for the Cache
     * @return
     *
     * @throws IOException
     */
    public final BitmapWithKey decodeStream(BufferedInputStream stream, String iDmethod, String key) throws IOException {

        Bitmap bitmap = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        stream.mark(64 * 1024); //reset is limited to read only up to this limit (~65K)
        // The bounds pass must finish within the marked limit, or reset() throws IOException.
        BitmapFactory.decodeStream(stream, null, options);
        stream.reset();
        setInBitmapOptionsFromReusableSet(key, options);
        options.inJustDecodeBounds = false;
        // A null outMimeType means the bounds pass did not recognise an image; the method then
        // returns null and nothing is added to the cache.
        if (options.outMimeType != null)
            bitmap = BitmapFactory.decodeStream(stream, null, options);
        if (bitmap != null)
            return resizeBigImages(mBitmapCache.addBitmap(key, bitmap, iDmethod));
        return null;

    }

    /**
     * Release a BitmapWithKey: it is removed from the Cache once no other user remains
     * It means that the BitmapWithKey is not usable anymore
     *
     * @param bitmapWithKey BitmapWithKey which is going to be recycled
     * @param warning       Comment for debug
     */
    public final void recycleBitmap(BitmapWithKey bitmapWithKey, String warning) {

        if (bitmapWithKey != null) {
            // The lookup is by key, so a second release of an entry that is already gone only logs
            // a warning and returns.
            BitmapWithKey recycledIfExist = mBitmapCache.get(bitmapWithKey.key);

            /* If Recycled Bitmap is not in Cache wen shouldn't try to recycle again! */
            if (recycledIfExist == null) {
                Log.w(TAG, "RecycleBitmap (already recycled): " + warning + "(" + bitmapWithKey.toString() + ")");
                return;
            } else {
                if (warning != null)
                    Log.d(TAG, "RecycleBitmap: " + warning + "(" + bitmapWithKey.toString() + ")");
                else
                    Log.d(TAG, "RecycleBitmap: " + "(" + bitmapWithKey.toString() + ")");
                //Search if there is another user from this bitmap
                synchronized (mBitmapResourcesToken) {
                    // A shared resource entry is removed only when its last user releases it;
                    // until then each release just lowers the count. Entries made by the other
                    // factories keep resourceUsage at 0, so one release removes them.
                    if (bitmapWithKey.resourceUsage <= 1) {
                        mBitmapCache.removeBitmap(bitmapWithKey, warning);
                    } else {
                        bitmapWithKey.resourceUsage--;
                    }
                }
            }
        }

    }

    /**
     * Check if a BitmapWithKey is recycled
     *
     * @param bitmapWithKey BitmapWithKey to check
     * @return
     */
    public final boolean isRecycled(BitmapWithKey bitmapWithKey) {
        return bitmapWithKey.isRecycled();
    }

    public Drawable replaceColor(Context cxt, Drawable drawable, int colorState, int fromColor, int targetColor) {
        if (drawable instanceof BitmapDrawable) {
            // The cache key combines the source with both colours. colorState 0 falls back to the
            // drawable's constant state string, so different colour pairs on one source get
            // separate entries.
            String resourceKey = Integer.toString(colorState);
            if (colorState == 0) {
                resourceKey = drawable.getConstantState().toString();
            }
            resourceKey += " FROM" + fromColor + " TO " + targetColor;
            BitmapWithKey bitmapWithKey = mBitmapCache.get(resourceKey);
            if (bitmapWithKey == null) {

                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                // The copy is made mutable and ARGB_8888 so that setPixel works. It is added to
                // the cache before the loop, which is fine because the entry holds this same
                // object, so the edits show there.
                Bitmap bitmap = bitmapDrawable.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                bitmapWithKey = mBitmapCache.addBitmap(resourceKey, bitmap, "replaceColor");
                for (int i = 0; i < bitmap.getWidth(); i++) {
                    for (int j = 0; j < bitmap.getHeight(); j++) {
                        int color = bitmap.getPixel(i, j);
                        if (matchColor(color, fromColor)) {
                            // Only RGB is replaced; each pixel keeps its own alpha.
                            color = ColorUtils.setAlphaComponent(targetColor, Color.alpha(color));
                            bitmap.setPixel(i, j, color);
                        }
                    }
                }
            }
            // Every call returns a new drawable wrapping the shared cached bitmap.
            return new BitmapDrawable(cxt.getResources(), bitmapWithKey.bitmap);
        } else if (drawable instanceof AnimationDrawable) {
            AnimationDrawable animation = (AnimationDrawable) drawable;
            AnimationDrawable newanimation = new AnimationDrawable();
            synchronized (animation) {
                newanimation.setOneShot(animation.isOneShot());
                for (int i = 0; i < animation.getNumberOfFrames(); i++) {
                    Drawable frame = animation.getFrame(i);
                    int duration = animation.getDuration(i);
                    // Each frame is recoloured recursively, keeping its duration and the oneShot
                    // flag. Drawables that are neither bitmaps nor animations are returned
                    // unchanged.
                    frame = replaceColor(cxt, frame, 0, fromColor, targetColor);
                    newanimation.addFrame(frame, duration);
                }
                return newanimation;
            }
        }
        return drawable;
    }

    private static final int THRESHOLD = 3;

    private static boolean matchColor(int color1, int color2) {
        // Each RGB channel may differ by at most 2, and alpha is ignored. For example, 0xFF102030
        // matches 0x80122232.
        return (Math.abs(Color.red(color1) - Color.red(color2)) < THRESHOLD
                && Math.abs(Color.green(color1) - Color.green(color2)) < THRESHOLD
                && Math.abs(Color.blue(color1) - Color.blue(color2)) < THRESHOLD);
    }

    /**
     * Find in the BitmapLruCache the BitmapWithKey associated to the Bitmap in parameter
     * @param bitmap    Bitmap to search in the cache
     * @return  BitmapWithKey corresponding to the Bitmap parameter in the cache, null if there is not
     */
    public BitmapWithKey findBitmapWithKeyInLruCache(Bitmap bitmap) {
        return mBitmapCache.findBitmapWithKey(bitmap);
    }

    /**
     * Get the calculated size in Ko of a Bitmap
     * @param bitmapWithKey Bitmap to calculate the size
     * @return  Size in Ko
     */
    private int getBitmapSize(BitmapWithKey bitmapWithKey) {
        // A null entry counts as 0 so that size accounting never throws.
        if (bitmapWithKey == null) {
            return 0;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            return bitmapWithKey.bitmap.getAllocationByteCount() / 1024;
        }
        return bitmapWithKey.bitmap.getRowBytes() * bitmapWithKey.bitmap.getHeight() / 1024;
    }

    /**
     * Set<SoftReference<BitmapWithKey>> which can be used as extra Bitmap when trying to create a new Bitmap.<br/>
     * This Set is declare when we declare the Bitmap Cache and filled when an element of the Cache is removed
     */
    Set<SoftReference<BitmapWithKey>> mReusableBitmaps;

    /**
     * Prepare the decoding options to reuse a Bitmap from the reusable set when possible
     *
     * @param key       The Bitmap KEY for the Cache
     * @param options   Options used for the decoding
     */
    private void setInBitmapOptionsFromReusableSet(String key, BitmapFactory.Options options) {
        // Decoded bitmaps are made mutable so that, once removed from the cache, entryRemoved can
        // put them into the reusable set.
        options.inMutable = true;
        options.inSampleSize = 1;
        Bitmap bm = getBitmapFromReusableSet(key, options);
        if (bm != null) options.inBitmap = bm;
    }

    /**
     * Take from the reusable set a Bitmap fitting the decoding options, dropping stale entries on the way
     *
     * @param key       The Bitmap KEY for the Cache
     * @param options   Options used for the decoding
     * @return the reusable Bitmap, null if there is not
     */
    protected Bitmap getBitmapFromReusableSet(String key, BitmapFactory.Options options) {
        Bitmap bitmap = null;

        if (mReusableBitmaps != null && !mReusableBitmaps.isEmpty()) {

            // Iterating a synchronized set requires holding its own monitor, so concurrent add()
            // calls from entryRemoved cannot break the iterator.
            synchronized (mReusableBitmaps) {
                final Iterator<SoftReference<BitmapWithKey>> iterator = mReusableBitmaps.iterator();
                BitmapWithKey item;

                while (iterator.hasNext()) {
                    item = iterator.next().get();
                    if (null != item) {
                        if (item.bitmap.isMutable()) {
                            if (canUseForInBitmap(item.bitmap, options)) {
                                bitmap = item.bitmap;
                                // The chosen entry leaves the set so that the same bitmap is never
                                // handed to two decodes. Cleared references and immutable bitmaps
                                // are dropped as the scan passes them.
                                iterator.remove();
                                break;
                            }
                        } else {
                            iterator.remove();
                        }
                    } else {
                        iterator.remove();
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Check if a Bitmap can be reused to decode with the given options
     *
     * @param candidate      Bitmap which could be reused
     * @param targetOptions  Options used for the decoding
     * @return true if the candidate can be reused
     */
    static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options targetOptions) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // From Android 4.4 (KitKat) onward we can re-use if the byte size of
            // the new bitmap is smaller than the reusable bitmap candidate
            // allocation byte count.
            int width = targetOptions.outWidth / targetOptions.inSampleSize;
            int height = targetOptions.outHeight / targetOptions.inSampleSize;
            int byteCount = width * height * getBytesPerPixel(targetOptions.inPreferredConfig) * 2;
            return byteCount <= candidate.getAllocationByteCount();
        }

        // On earlier versions, the dimensions must match exactly and the inSampleSize must be 1
        return candidate.getWidth() == targetOptions.outWidth && candidate.getHeight() == targetOptions.outHeight
                && targetOptions.inSampleSize == 1;
    }

    /**
     * A helper function to return the byte usage per pixel of a bitmap based on its configuration.
     */
    static int getBytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ARGB_8888) {
            return 4;
        } else if (config == Bitmap.Config.RGB_565) {
            return 2;
        } else if (config == Bitmap.Config.ARGB_4444) {
            return 2;
        } else if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        }
        // Any other config is counted as 1 byte per pixel.
        return 1;
    }

    /**
     * LruCache which can be used for display and store Bitmap.<br/>
     *
     * For the key value, we could sadze that the Bitmap never muate so the Key can be a unique string declare at the creation of the Bitmap<br/>
     * This LruCache need this key value to update is behavior<br/>
     *
     * This is no optimal especialy when we have a layer system like the DrawingView, with start point, etc...
     */
    private class BitmapLruCache extends LruCache<String, BitmapWithKey> {

        public BitmapLruCache() {
            super(CACHE_SIZE);
            // Creating the cache is what creates the reusable set, so the set exists before any
            // entry can be removed and fed into it.
            mReusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<BitmapWithKey>>());

            Log.v(TAG, "MaxMemory = " + MAX_MEMORY + " Ko" + " - Create LruCache size = " + CACHE_SIZE + " Ko");
        }

        /**
         * Size of an entry, in the same unit as the Cache size
         * @param key               Key of the entry
         * @param bitmapWithKey     Value of the entry
         * @return
         */
        @Override
        protected int sizeOf(String key, BitmapWithKey bitmapWithKey) {
            // LruCache compares the sum of these values with CACHE_SIZE, so the two must use the
            // same unit.
            return getBitmapSize(bitmapWithKey);
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, BitmapWithKey oldBitmapWithKey, BitmapWithKey bitmapWithKey) {

            String info = evicted ? "Evict" : "Remove";
            if (evicted)
                Log.w(TAG, info + " bitmap " + key + " from LRUCache " + getCacheStats() + " (-" + getBitmapSize(oldBitmapWithKey) + " Ko)");
            else
                Log.v(TAG, info + " bitmap " + key + " from LRUCache " + getCacheStats() + " (-" + getBitmapSize(oldBitmapWithKey) + " Ko)");

            super.entryRemoved(evicted, key, oldBitmapWithKey, bitmapWithKey);

            /* if the BitmapWithKey is mutable and was removed, not evicted or replaced while it may
               still be shown, we can put it in the available Bitmap Set */
            if (!evicted && bitmapWithKey == null && oldBitmapWithKey.bitmap.isMutable()) {
                mReusableBitmaps.add(new SoftReference<>(oldBitmapWithKey));
            } else {
                Log.v(TAG, "Remove not mutable bitmap " + key);
            }
        }

        /**
         * Create a new BitmapWithKey and add it in the Cache
         * @param key                   Key for the new BitmapWithKey
         * @param bitmap                Bitmap used by the BitmapWithKey
         * @param warning               Used for the log
         * @see BitmapLruCache#removeBitmap(BitmapWithKey, String)
         * @return
         */
        public BitmapWithKey addBitmap(String key, Bitmap bitmap, String warning) {
            BitmapWithKey bitmapWithKey = new BitmapWithKey(key, bitmap);

            incrementeBitmapDebugCounter(key, bitmap, warning);
            synchronized ("mBitmapsWeakReferenceToken") {
                /* Debug for WeakReference : get the size of this Bitmap */
                String mapToPut = key;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    mapToPut = bitmap.getAllocationByteCount() + " octets :  " + key;
                }
                // Weak keys drop an entry once its Bitmap is collected, so the map's size counts
                // bitmaps still alive. It is used only for logging.
                mBitmapsWeakReference.put(bitmap, mapToPut);
            }
            logBitmapsWeakReference(String.format("Add bitmap in BitmapsWeakReference: %1$s (%2$s)", key, warning));

            Log.v(TAG, "Add bitmap " + key + " to LRUCache " + mBitmapCache.getCacheStats() + "(+" + getBitmapSize(bitmapWithKey) + " Ko)"
            + " - " + mBitmapCache.size() + " - softReference: " + mReusableBitmaps.size());

            /* Add it in the main Cache */
            mBitmapCache.put(key, bitmapWithKey);

            return bitmapWithKey;
        }

        /**
         * Remove a BitmapWithKey from the Cache
         * @param bitmapWithKey         BitmapWithKey to remove
         * @param warning               Used for the log
         * @see BitmapLruCache#addBitmap(String, Bitmap, String)
         */
        public void removeBitmap(BitmapWithKey bitmapWithKey, String warning) {

            decrementeBitmapDebugCounter(bitmapWithKey.bitmap, warning);
            Log.v(TAG, "Remove bitmap " + bitmapWithKey.key + " from LRUCache "
            + " - " + mBitmapCache.size() + " - softReference: " + mReusableBitmaps.size());

            mBitmapCache.remove(bitmapWithKey.key);
            logBitmapsWeakReference(String.format("Removed bitmap in BitmapsWeakReference: %1$s (%2$s)", bitmapWithKey.key, warning));
        }

        /**
         * Find in the BitmapLruCache the BitmapWithKey associated to the Bitmap in parameter
         * @param bitmap            Bitmap to search in the cache
         * @return BitmapWithKey corresponding to the Bitmap parameter in the cache, null if there is not
         */
        public BitmapWithKey findBitmapWithKey(Bitmap bitmap)
        {
            // The snapshot is a copy, so the loop is unaffected by concurrent changes. The match
            // is by identity and costs one pass over all entries.
            Map<String, BitmapWithKey> bitmapWithKeyMap = snapshot();

            for(BitmapWithKey bitmapWithKey : bitmapWithKeyMap.values()) {
                if (bitmapWithKey.bitmap == bitmap)
                    return bitmapWithKey;
            }

            return null;
        }

        private String getCacheStats() {
            return "** (" + size() + " Ko / " + maxSize() + " Ko)**";
        }
    }

    /**
     * Simple object with Bitmap and KEY which can be stored in the Cache
     */
    public class BitmapWithKey {
        public String key;
        public Bitmap bitmap;

        /**
         * Number of this Bitmap use which are currently is activity
         */
        public int resourceUsage = 0;

        public BitmapWithKey(String key, Bitmap bitmap) {
            this.key = key;
            this.bitmap = bitmap;
        }

        @Override
        public String toString() {
            return super.toString() + " - " + key;
        }

        public final boolean isRecycled() {
            // This is also true when the entry has been evicted or removed from the cache, even
            // though the Bitmap itself may still be valid.
            return bitmap.isRecycled() || mBitmapCache.get(this.key) == null;
        }
    }
}
