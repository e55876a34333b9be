package com.sydabex.vision.controllers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 *
 *                      This class is used :
 *
 *   - To convert image resources, streams and byte arrays to Bitmap
 *   - To save and limit the use of images in memory. (LRU CACHE)
 *   - To keep removed mutable bitmaps for reuse through inBitmap
 *   - To save resource usage to not recycle shared resource images too early
 *
 * *****************************************************************************************
 * *                            The Bitmap LRU Cache                                       *
 * *****************************************************************************************
 *
 *   LRU CACHE used to keep bitmap in memory.
 *   MAX_MEMORY = maxMemory / 8 (in kilobytes)
 *   The cache size is half of MAX_MEMORY, raised to MIN_CACHE_SIZE
 *   when possible.
 *
 */
@SuppressWarnings({"unused", "ArraysAsListWithZeroOrOneArgument", "SynchronizeOnNonFinalField"})
public class VisionImageController {

        /**
         * A singleton class instance.
         */
        private static class LazyHolder {
            /**
             * The holder class is initialized on the first call to getInstance, and class
             * initialization runs once, so the instance is created lazily and only once.
             */
            static final VisionImageController INSTANCE = new VisionImageController();
        }

        /**
         * An {@link VisionImageController} retrieved from a {@link LazyHolder}
         */
        public static VisionImageController getInstance() {
            return LazyHolder.INSTANCE;
        }

        /**
         * The Tag for debug
         */
        private static final String TAG = VisionImageController.class.getSimpleName();

        /**
         * THRESHOLD for matching colorReplace (0-255)
         * used in function replaceColor()
         */
        private static final int THRESHOLD = 3;

        /**
         * An eighth of the max memory granted to the runtime
         * (value in kilobyte), used to compute CACHE_SIZE
         */
        private static final int MAX_MEMORY = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;

        /**
         * Real effective amount of bitmap memory
         * To use for cache size
         * (value in kilobyte)
         */
        private static final int DEFAULT_CACHE_SIZE = MAX_MEMORY / 2;
        private static final int MIN_CACHE_SIZE = 20 * 1000;
        private static final int CACHE_SIZE;

        static {
            // cacheSize starts at MAX_MEMORY and keeps that value only when half of MAX_MEMORY is
            // under MIN_CACHE_SIZE and MAX_MEMORY itself is not above it. With a 256 MB heap,
            // MAX_MEMORY is 32768 and half is 16384, so the cache gets 20000. With 512 MB it gets
            // half, 32768. With 128 MB it keeps all 16384.
            int cacheSize = MAX_MEMORY;
            if (DEFAULT_CACHE_SIZE < MIN_CACHE_SIZE) {
                if (MAX_MEMORY > MIN_CACHE_SIZE) {
                    cacheSize = MIN_CACHE_SIZE;
                }
            } else {
                cacheSize = DEFAULT_CACHE_SIZE;
            }
            CACHE_SIZE = cacheSize;
        }

        /**
         * Synchronize the debug counters
         */
        private final String bitmapDebugCounterToken = "bitmapDebugCounterToken";
        private final String imageViewDebugCounterToken = "imageViewDebugCounterToken";
        private int bitmapDebugCounter = 0;
        private int imageViewDebugCounter = 0;

        /**
         * Synchronize bitmap resourceUsage increment/decrement (controller.).
         */
        private String mBitmapResourcesToken = "mBitmapResourcesToken";

        /**
         * LRU CACHE used to keep bitmap in memory.
         */
        private BitmapLruCache mBitmapCache = new BitmapLruCache();

        /**
         * WeakReference used to log bitmaps which still allocated memory
         */
        private WeakHashMap<Bitmap, String> mBitmapsWeakReference = new WeakHashMap<>();

        public void logBitmapsWeakReference(String tag) {
            // mBitmapsWeakReference drops a bitmap once it is garbage collected, so the difference
            // approximates live bitmaps outside the reuse pool. A warning is logged above 25.
            if ((mBitmapsWeakReference.size() - mReusableBitmaps.size()) > 25) {
                Log.w(TAG, String.format("mBitmapsWeakReference %1$s-%2$s=%3$s (%4$s)", mBitmapsWeakReference.size(), mReusableBitmaps.size(), mBitmapsWeakReference.size() - mReusableBitmaps.size(), tag));
            } else {
                Log.d(TAG, String.format("mBitmapsWeakReference %1$s-%2$s=%3$s (%4$s)", mBitmapsWeakReference.size(), mReusableBitmaps.size(), mBitmapsWeakReference.size() - mReusableBitmaps.size(), tag));
            }
        }

        /**
         * Log bitmap Counter usage
         */
        private void logBitmapDebugCounter(String tag, Bitmap bitmap, String log) {
            if (bitmapDebugCounter > 25) {
                Log.w(TAG, String.format("incrementeBitmapDebugCounter: %1$s (%2$s, %3$s, %4$s)", bitmapDebugCounter, tag, bitmap.toString(), log));
            } else {
                Log.d(TAG, String.format("incrementeBitmapDebugCounter: %1$s (%2$s, %3$s, %4$s)", bitmapDebugCounter, tag, bitmap.toString(), log));
            }
        }

        private void incrementeBitmapDebugCounter(String tag, Bitmap bitmap, String log) {
            // Logging failures, such as a null bitmap in the message, are caught so they never
            // reach the caller.
            try {
                synchronized (bitmapDebugCounterToken) {
                    bitmapDebugCounter++;
                }
                logBitmapDebugCounter(tag, bitmap, log);
            } catch (Exception e) {
                Log.e(TAG, "" + e);
            }
        }

        private void decrementeBitmapDebugCounter(Bitmap bitmap, String log) {
            try {
                synchronized (bitmapDebugCounterToken) {
                    bitmapDebugCounter--;
                }
                Log.d(TAG, "decrementeBitmapDebugCounter: " + bitmapDebugCounter + "(" + bitmap.toString() + " - " + log + ")");
            } catch (Exception e) {
                Log.e(TAG, "" + e);
            }
        }

        //region ADD REMOVE  - Bitmap and ImageView
        private void incrementImageViewDebugCounter(ImageView imageView, String log) {
            try {
                synchronized (imageViewDebugCounterToken) {
                    imageViewDebugCounter++;
                }
                Log.d(TAG, "incrementImageViewDebugCounter: " + imageViewDebugCounter + "(" + imageView.toString() + " - " + log + ")");
            } catch (Exception e) {
                Log.e(TAG, "" + e);
            }
        }

        /**
         * Unused
         */
        @SuppressWarnings("SameParameterValue")
        private void decrementImageViewDebugCounter(ImageView imageView, String log) {
            try {
                synchronized (imageViewDebugCounterToken) {
                    imageViewDebugCounter--;
                }
                Log.d(TAG, "decrementImageViewDebugCounter: " + imageViewDebugCounter + "(" + imageView.toString() + " - " + log + ")");
            } catch (Exception e) {
                Log.e(TAG, "" + e);
            }
        }

        /**
         * Add bitmap (Deep copy)
         *
         * @param src        Bitmap src
         * @param debugMsg   Log info
         * @return {@link BitmapWithKey} Created bitmap
         */
        public final BitmapWithKey createBitmap(Bitmap src, String debugMsg) {
            // The random suffix makes each call's key distinct, so bitmaps with the same debugMsg
            // do not replace one another in the cache.
            String key = debugMsg + " - " + String.valueOf(Math.random());
            Bitmap destBitmap = Bitmap.createBitmap(src);
            BitmapWithKey result = mBitmapCache.addBitmap(key, destBitmap, debugMsg);
            return resizeBigImages(result);
        }

        /**
         * Add bitmap (Deep copy)
         *
         * @param src        Bitmap src
         * @param debugMsg   Log info
         * @return {@link BitmapWithKey} Created bitmap
         */
        public final BitmapWithKey createBitmapByCopy(Bitmap src, boolean resize, String debugMsg) {
            String key = debugMsg + " - " + String.valueOf(Math.random());
            // The copy is immutable, so when it leaves the cache it is not added to the reuse
            // pool.
            Bitmap destBitmap = src.copy(src.getConfig(), false);
            BitmapWithKey result = mBitmapCache.addBitmap(key, destBitmap, debugMsg);
            if (resize) {
                return resizeBigImages(result);
            } else {
                return result;
            }

        }

        /**
         * Add bitmap
         *
         * @param width      int - target width
         * @param height     int - target height
         * @param config     {@link Bitmap.Config}
         * @param debugMsg   Log info
         * @return {@link BitmapWithKey} Created bitmap
         */
        public final BitmapWithKey createBitmap(int width, int height, Bitmap.Config config, String debugMsg) {
            return createBitmap(width, height, config, debugMsg, true);
        }

        /**
         * Add bitmap
         *
         * @param width      int - target width
         * @param height     int - target height
         * @param config     {@link Bitmap.Config}
         * @param debugMsg   Log info
         * @return {@link BitmapWithKey} Created bitmap
         */
        public final BitmapWithKey createBitmap(int width, int height, Bitmap.Config config, String debugMsg, boolean resize) {
            String key = debugMsg + " - " + String.valueOf(Math.random());
            Bitmap destBitmap = Bitmap.createBitmap(width, height, config);
            BitmapWithKey result = mBitmapCache.addBitmap(key, destBitmap, debugMsg);
            if (resize) {
                return resizeBigImages(result);
            } else {
                return result;
            }
        }

        /**
         * Add bitmap
         *
         * @param imageByte  Byte[] image
         * @param debugMsg   Log info
         * @return {@link BitmapWithKey} Created bitmap
         */
        public final BitmapWithKey createBitmap(byte[] imageByte, String debugMsg) {
            String key = debugMsg + " - " + String.valueOf(Math.random());
            Bitmap destBitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
            BitmapWithKey result = mBitmapCache.addBitmap(key, destBitmap, debugMsg);
            return resizeBigImages(result);
        }

        /**
         * Add bitmap
         *
         * @param inputStream  InputStream image
         * @param debugMsg   Log info
         * @return {@link BitmapWithKey} Created bitmap
         */
        @SuppressWarnings("unused")
        public final BitmapWithKey createBitmap(InputStream inputStream, String debugMsg, String key) {
            // The caller's key is used as given, and a key already in the cache replaces the
            // earlier entry.
            Bitmap destBitmap = BitmapFactory.decodeStream(inputStream);
            BitmapWithKey result = mBitmapCache.addBitmap(key, destBitmap, debugMsg);
            return resizeBigImages(result);
        }

        /**
         * Decodes a resource in a bitmap, falling back to vector assets.
         *
         * @param context           via the context to get the resources
         * @param res               Resources
         * @param resId             Id Resource
         * @param debugCaptionBitmap Caption info
         * @return {@link BitmapWithKey} Decoded bitmap
         */
        public final BitmapWithKey createBitmapFromResources(Context context, Resources res, int resId, String debugCaptionBitmap) {
            try {
                String key = Integer.toString(resId);
                synchronized (mBitmapResourcesToken) {
                    BitmapWithKey bitmapWithKey = mBitmapCache.get(key);
                    if (bitmapWithKey == null) {
                        // The first pass reads only the bounds, which
                        // setInBitmapOptionsFromReusableSet needs to pick a pooled bitmap that is
                        // large enough. The second pass decodes the pixels.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeResource(res, resId, options);
                        setInBitmapOptionsFromReusableSet(key, options);

                        options.inJustDecodeBounds = false;
                        Bitmap destBitmap = BitmapFactory.decodeResource(res, resId, options);
                        // If decodeResource returned null, addBitmap throws when it dereferences
                        // the bitmap, so control passes to the vector fallback below.
                        bitmapWithKey = mBitmapCache.addBitmap(key, destBitmap, debugCaptionBitmap);
                        bitmapWithKey.resourceUsage = 1;
                    } else {
                        // Resource bitmaps are shared by key and counted. Every call returns the
                        // same entry and adds one use, and recycleBitmap removes the entry only
                        // when the last use is released. The lock keeps lookup, decode and count
                        // in one step.
                        bitmapWithKey.resourceUsage++;
                    }
                    return bitmapWithKey;
                }
            } catch (Exception ignore) {
                // This fallback covers resources BitmapFactory cannot decode: the drawable is
                // drawn into an ARGB_8888 bitmap of its intrinsic size. If this also fails, for
                // instance on a drawable without an intrinsic size, the error is logged and null
                // is returned.
                try {
                    String key = Integer.toString(resId);
                    BitmapWithKey bitmapWithKey = mBitmapCache.get(key);
                    Drawable drawable = VectorDrawableCompat.create(res, resId, null);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        drawable = DrawableCompat.wrap(drawable).mutate();
                    }
                    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                    bitmapWithKey = mBitmapCache.addBitmap(key, bitmap, debugCaptionBitmap);
                    bitmapWithKey.resourceUsage = 1;
                    return bitmapWithKey;
                } catch (Exception localException) {
                    Log.e(TAG, "Failed to decode image resource " + resId, localException);
                }
            }
            return null;
        }

        /**
         * Re-size bitmap to max size (height or width)
         */
        public final BitmapWithKey resizeBigImages(BitmapWithKey bitmapToResize) {
            Bitmap curImage = bitmapToResize.bitmap;
            // An image over 2048 on either side is replaced by one whose long side is 90% of that,
            // (int) 1843.2 = 1843, with the aspect ratio kept: 4000×3000 becomes 1843×1382. Equal
            // sides take the second branch. The old entry is released first, and the new one is
            // stored under the same key.
            int maxSize = 2048;
            if (curImage.getHeight() > maxSize || curImage.getWidth() > maxSize) {
                Bitmap newImage;

                if (curImage.getHeight() < curImage.getWidth()) {
                    float ratio = ((float) curImage.getHeight()) / ((float) curImage.getWidth());
                    newImage = Bitmap.createScaledBitmap(curImage,
                            (int) (maxSize * .9),
                            (int) (maxSize * .9 * ratio),
                            true);
                } else {
                    float ratio = ((float) curImage.getWidth()) / ((float) curImage.getHeight());
                    newImage = Bitmap.createScaledBitmap(curImage,
                            (int) (ratio * (maxSize * .9)),
                            (int) (maxSize * .9),
                            true);
                }
                recycleBitmap(bitmapToResize,"resizeBigImages");
                bitmapToResize = mBitmapCache.addBitmap(bitmapToResize.key,newImage,"resizeBigImages");
            }
            return bitmapToResize;
        }

        /**
         * Decode an image from a stream
         *
         * @param inputStream  InputStream
         * @param debugCaptionBitmap Caption info
         * @return {@link BitmapWithKey} Decoded bitmap
         */
        public final BitmapWithKey decodeStream(BufferedInputStream inputStream, String debugCaptionBitmap, String key) throws IOException {
            BitmapWithKey result = null;
            Bitmap bitmap;
            // Decode bounds
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // The mark lets the bounds pass be rewound for the real decode. reset throws
            // IOException if the bounds pass read more than 65536 bytes.
            inputStream.mark(65536);
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.reset();

            // Decode properly
            setInBitmapOptionsFromReusableSet(key, options);
            options.inJustDecodeBounds = false;
            // A null outMimeType means the bounds pass recognized no image, so nothing is decoded
            // and null is returned.
            if (options.outMimeType != null) {
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            } else {
                bitmap = null;
            }
            if (bitmap != null) {
                result = mBitmapCache.addBitmap(key, bitmap, debugCaptionBitmap);
                result = resizeBigImages(result);
            }
            return result;
        }
        //endregion

        //region REMOVE  - Bitmap and ImageView

        /**
         * Recycle the bitmap/ resource usage
         * bitmap resource usage is incremented on createBitmapFromResources
         *
         * @param bitmapToRecycle to recycle
         * @param debugCaptionBitmap Caption info
         */
        public final void recycleBitmap(BitmapWithKey bitmapToRecycle, String debugCaptionBitmap) {

            if (bitmapToRecycle == null) {
                return;
            }

            // Check if bitmap already recycled
            if (mBitmapCache.get(bitmapToRecycle.key) == null) {
                Log.w(TAG, "RecycleBitmap (already recycled): " + debugCaptionBitmap + "(" + bitmapToRecycle.toString() + ")");
            } else {

                if (debugCaptionBitmap != null) {
                    Log.d(TAG, "RecycleBitmap: " + debugCaptionBitmap + "(" + bitmapToRecycle.toString() + ")");
                } else {
                    Log.d(TAG, "RecycleBitmap: (" + bitmapToRecycle.toString() + ")");
                }

                // Remove from the cache once the resource usage is exhausted
                synchronized (mBitmapResourcesToken) {
                    // Non-resource entries have resourceUsage 0 and are removed on the first call.
                    // Resource entries lose one use per call until the last.
                    if (bitmapToRecycle.resourceUsage <= 1) {
                        mBitmapCache.removeBitmap(bitmapToRecycle, debugCaptionBitmap);
                    } else {
                        bitmapToRecycle.resourceUsage--;
                    }
                }
            }
        }

        /**
         * Is bitmap recycle ?
         * @param bitmapToTest to test
         * @return true if bitmap is recycled or bitmap has been removed from LruCache
         */
        public final boolean isRecycled (BitmapWithKey bitmapToTest){
            return bitmapToTest.isRecycled();
        }
    //endregion

        //region COLOR change - Bitmap

        /**
         * Copy and replace the equal color and return a new bitmap.
         *
         * Performance is not good
         */
        public Drawable replaceColor(Context context, Drawable bitmapDrawable, int resourceId, int colorToReplace, int replacementColor) {
            if (bitmapDrawable instanceof BitmapDrawable) {

                String key = Integer.toString(resourceId);
                // Resource id 0 stands for no resource, and the drawable's constant state string
                // serves as the key instead.
                if (resourceId == 0) {
                    key = bitmapDrawable.getConstantState().toString();
                }
                key = key + " FROM" + colorToReplace + " TO " + replacementColor;

                BitmapWithKey bitmapWithKey = mBitmapCache.get(key);

                if (bitmapWithKey == null) {
                    // The copy is ARGB_8888 and mutable, as setPixel requires. It is cached under
                    // a key that includes both colors, so later calls with the same source and
                    // colors reuse it.
                    Bitmap sourceBitmap = ((BitmapDrawable) bitmapDrawable).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                    bitmapWithKey = mBitmapCache.addBitmap(key, sourceBitmap, "replaceColor");


                    for (int i = 0; i < sourceBitmap.getWidth(); i++) {
                        for (int j = 0; j < sourceBitmap.getHeight(); j++) {
                            int color = sourceBitmap.getPixel(i, j);
                            // Replace all colors within the specified threshold range of the target color...
                            if (matchColor(color, colorToReplace)) {
                                // The replacement color takes the alpha of the original pixel, so
                                // each pixel keeps its transparency.
                                sourceBitmap.setPixel(i, j, ColorUtils.setAlphaComponent(replacementColor, Color.alpha(color)));
                            }
                        }
                    }

                }
                return new BitmapDrawable(context.getResources(), bitmapWithKey.bitmap);
            }
            // Animation Support
            if (bitmapDrawable instanceof AnimationDrawable) {
                AnimationDrawable source = (AnimationDrawable) bitmapDrawable;
                AnimationDrawable animationDrawable = new AnimationDrawable();
                //noinspection SynchronizeOnNonFinalField
                synchronized (source) {
                    animationDrawable.setOneShot(source.isOneShot());
                    for (int i = 0; i < source.getNumberOfFrames(); ++i) {
                        Drawable frame = source.getFrame(i);
                        int duration = source.getDuration(i);
                        animationDrawable.addFrame(
                                replaceColor(context, frame, 0, colorToReplace, replacementColor), duration);
                    }
                    return animationDrawable;
                }
            }
            return bitmapDrawable;
        }

        /**
         * Test the closing of two colors
         * @param oldColor      color
         * @param newColor      color
         * @return true if the colors are closers
         */
        private static boolean matchColor(int oldColor, int newColor) {
            // Each of red, green and blue must differ by less than THRESHOLD, that is by at most
            // 2, and alpha is ignored. 0x102030 matches 0x122232 but not 0x132030.
            return (Math.abs(Color.red(oldColor) - Color.red(newColor)) < THRESHOLD && Math.abs(Color.green(oldColor) - Color.green(newColor)) < THRESHOLD && Math.abs(Color.blue(oldColor) - Color.blue(newColor)) < THRESHOLD);
        }
        //endregion


        //region BItmapWithKey Class
        /**
         * class which contains a bitmap
         */
        public class BitmapWithKey {
            public Bitmap bitmap;
            public String key;
            public int resourceUsage = 0;

            public BitmapWithKey (String k, Bitmap bitm) {
                super();
                key = k;
                bitmap = bitm;
            }

            @Override
            public String toString () {
                return super.toString() + " - " + key;
            }

            public final boolean isRecycled() {
                // This is true once the bitmap is recycled or no entry is cached under this key.
                // It checks the key only, not that the cached entry is this object.
                if (bitmap.isRecycled())
                    return true;
                return (mBitmapCache.get(key) == null);
            }
        }

        public BitmapWithKey findBitmapWithKeyInLruCache(Bitmap bitmap){
            return mBitmapCache.findBitmapWithKey(bitmap);
        }
    //endregion


        //region LruCache - Bitmap

    @SuppressWarnings("NullableProblems")
        private class BitmapLruCache extends LruCache<String, BitmapWithKey> {

            public BitmapLruCache() {
                super(CACHE_SIZE);
                // mReusableBitmaps has no initializer of its own, so it is created here.
                // mBitmapCache's field initializer runs this constructor, so the set exists before
                // any add or remove.
                mReusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<BitmapWithKey>>());
                Log.v(TAG, "MaxMemory = " + MAX_MEMORY + " Ko - Create LruCache size = " + CACHE_SIZE + " Ko");
            }

            @Override
            protected int sizeOf(String key, BitmapWithKey bitmapWithKey) {
                return getBitmapSize(bitmapWithKey);
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, BitmapWithKey oldValue, BitmapWithKey newValue) {
                if (evicted) {
                    Log.w(TAG, "Evict bitmap " + key + " from LRUCache " + getCacheStats() + " (-" + getBitmapSize(oldValue) + " Ko)");
                } else {
                    Log.v(TAG, "Remove bitmap " + key + " from LRUCache " + getCacheStats() + " (-" + getBitmapSize(oldValue) + " Ko)");
                }
                super.entryRemoved(evicted, key, oldValue, newValue);
                // Only mutable bitmaps can serve as inBitmap, so only they go to the reuse pool.
                // The SoftReference lets the collector reclaim them under memory pressure.
                // Evicted or replaced entries may still be shown, so only entries removed through
                // remove go to the pool.
                if (!evicted && newValue == null && oldValue.bitmap.isMutable()) {
                    //noinspection SynchronizeOnNonFinalField
                    mReusableBitmaps.add(new SoftReference<>(oldValue));
                } else {
                    Log.v(TAG, "Remove not mutable bitmap " + key);
                }
            }

            public BitmapWithKey addBitmap(String key, Bitmap bitmap, String debugMsg) {
                BitmapWithKey result = new BitmapWithKey(key, bitmap);
                incrementeBitmapDebugCounter(key, bitmap, debugMsg);

                synchronized ("mBitmapsWeakReferenceToken") {
                    String msg = key;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        msg = bitmap.getAllocationByteCount() + " octets :  " + key;
                    }
                    // WeakHashMap holds its keys weakly, so this entry does not keep the bitmap
                    // alive.
                    mBitmapsWeakReference.put(bitmap, msg);
                }
                logBitmapsWeakReference(String.format("Add bitmap in BitmapsWeakReference: %1$s (%2$s)", key, debugMsg));

                Log.v(TAG, "Add bitmap " + key + " to LRUCache " + mBitmapCache.getCacheStats() + "(+" + getBitmapSize(result) + " Ko) - " + mBitmapCache.size() + " - softReference: " + mReusableBitmaps.size());
                // put may evict least recently used entries at once to stay within CACHE_SIZE.
                mBitmapCache.put(key, result);
                return result;
            }

            /**
             * Remove bitmap from LruCache by value (BitmapWithKey)
             * @param bitmapToRemove    BitmapWithKey to Remove
             */
            public void removeBitmap(BitmapWithKey bitmapToRemove, String source) {
                decrementeBitmapDebugCounter(bitmapToRemove.bitmap,source);
                Log.v(TAG, "Remove bitmap " + bitmapToRemove.key + " from LRUCache  - " + mBitmapCache.size() + " - softReference: " + mReusableBitmaps.size());
                // Removal is by key, so whichever entry currently holds this key is removed.
                // entryRemoved then pools its bitmap if it is mutable.
                mBitmapCache.remove(bitmapToRemove.key);
                logBitmapsWeakReference(String.format("Removed bitmap in BitmapsWeakReference: %1$s (%2$s)", bitmapToRemove.key, source));
            }

            /**
             * Found bitmap from LruCache by bitmap
             * @param bitmapToFind    to find
             */
            public BitmapWithKey findBitmapWithKey(Bitmap bitmapToFind) {
                // snapshot() returns a copy, so the scan is unaffected by concurrent cache
                // changes. Bitmaps are compared by identity.
                for (BitmapWithKey item : snapshot().values()) {
                    if (item.bitmap == bitmapToFind)
                        return item;
                }
                return null;
            }

            private String getCacheStats() {
                return "** (" + size() + " Ko / " + maxSize() + " Ko)**";
            }
        }

        Set<SoftReference<BitmapWithKey>> mReusableBitmaps;

        private int getBitmapSize(BitmapWithKey bitmapWithKey) {
            if (bitmapWithKey == null) {
                return 0;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The size is bytes divided by 1024, so one unit is 1 KB. sizeOf
                // reports this value against CACHE_SIZE. A 1024×1024 ARGB_8888 bitmap (4,194,304
                // bytes) counts 4096, and anything under 1024 bytes counts 0.
                return bitmapWithKey.bitmap.getAllocationByteCount() / 1024;
            }
            return (bitmapWithKey.bitmap.getRowBytes() * bitmapWithKey.bitmap.getHeight()) / 1024;
        }

        private void setInBitmapOptionsFromReusableSet(String key, BitmapFactory.Options options) {
            // Try to find a bitmap to use for inBitmap
            options.inMutable = true;
            options.inSampleSize = 1;
            Bitmap inBitmap = getBitmapFromReusableSet(key, options);
            if (inBitmap != null) {
                options.inBitmap = inBitmap;
            }
        }

        protected Bitmap getBitmapFromReusableSet(String key, BitmapFactory.Options options) {
            if (mReusableBitmaps == null || mReusableBitmaps.isEmpty()) {
                return null;
            }
            Bitmap bitmap = null;
            // Take only ONE reusable bitmap, dropping stale entries on the way

            //noinspection SynchronizeOnNonFinalField
            synchronized (mReusableBitmaps) {
                final Iterator<SoftReference<BitmapWithKey>> iterator = mReusableBitmaps.iterator();
                BitmapWithKey item;
                while (iterator.hasNext()) {
                    item = iterator.next().get();
                    // The scan drops entries whose soft reference was cleared or whose bitmap is
                    // not mutable. The chosen bitmap is removed as well, so it is handed to only
                    // one decode.
                    if (null != item && item.bitmap.isMutable()) {
                        if (canUseForInBitmap(item.bitmap, options)) {
                            bitmap = item.bitmap;
                            iterator.remove();
                            break;
                        }
                    } else {
                        iterator.remove();
                    }
                }
            }
            return bitmap;
        }

        static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options targetOptions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Required bytes are sampled width times sampled height times bytes per pixel,
                // doubled. A 100×100 ARGB_8888 target needs 80,000 bytes, so only a candidate
                // allocated with at least that much qualifies. inSampleSize must not be 0 here;
                // setInBitmapOptionsFromReusableSet sets it to 1.
                int what = targetOptions.outWidth / targetOptions.inSampleSize * (targetOptions.outHeight / targetOptions.inSampleSize) * getBytesPerPixel(targetOptions.inPreferredConfig)*2;
                return what <= candidate.getAllocationByteCount();
            }
            // Before KitKat, the candidate must have exactly the decoded dimensions and no
            // subsampling.
            return (candidate.getWidth() == targetOptions.outWidth && candidate.getHeight() == targetOptions.outHeight && targetOptions.inSampleSize == 1);
        }


        /**
         * A helper function to return the byte usage per pixel of a bitmap based on its configuration.
         */
        static int getBytesPerPixel(Bitmap.Config config) {
            // Configs not listed here, and null, count as 1 byte per pixel.
            if (config == Bitmap.Config.ARGB_8888) {
                return 4;
            } else if (config == Bitmap.Config.RGB_565) {
                return 2;
            } else if (config == Bitmap.Config.ARGB_4444) {
                return 2;
            } else if (config == Bitmap.Config.ALPHA_8) {
                return 1;
            }
            return 1;
        }
        //endregion
}
