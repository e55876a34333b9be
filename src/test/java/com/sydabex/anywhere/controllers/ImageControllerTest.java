/*
 * Checks ImageController's shared bitmap handling: bitmaps decoded from the same resource are
 * handed out as one shared object that is recycled only when its last user releases it, and large
 * bitmaps are scaled down while keeping their aspect ratio and staying findable in the LRU cache.
 */
package com.sydabex.anywhere.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The controller is a process-wide singleton, so both tests go through the same instance and
     * its cache.
     */
    private final ImageController images = ImageController.getInstance();

    @Test
    public void resourceBitmapIsSharedAndReleasedByItsLastUser() {
        ImageController.BitmapWithKey first = images.createBitmapFromResources(context, context.getResources(),
                android.R.drawable.ic_delete, "first");
        ImageController.BitmapWithKey second = images.createBitmapFromResources(context, context.getResources(),
                android.R.drawable.ic_delete, "second");
        // Two requests for the same drawable under different tags return the very same
        // BitmapWithKey, not two decoded copies.
        assertSame(first, second);

        // Releasing one of two users leaves the bitmap alive; only the release by "first", its
        // last user, recycles it, and a third release under a new tag leaves it recycled without
        // failing.
        images.recycleBitmap(second, "second");
        assertFalse(first.isRecycled());
        images.recycleBitmap(first, "first");
        assertTrue(first.isRecycled());
        images.recycleBitmap(first, "again");
        assertTrue(first.isRecycled());
    }

    @Test
    public void bigImageIsScaledUnderTheTextureLimitAndStaysCached() {
        ImageController.BitmapWithKey wide = images.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888, "wide");
        // A 4000×3000 request comes back as 1843×1382, so the 4:3 ratio is kept: 1843 × 3 / 4 =
        // 1382.25, which becomes 1382.
        assertEquals(1843, wide.bitmap.getWidth());
        assertEquals(1382, wide.bitmap.getHeight());
        assertFalse(wide.isRecycled());
        assertSame(wide, images.findBitmapWithKeyInLruCache(wide.bitmap));

        ImageController.BitmapWithKey small = images.createBitmap(300, 200, Bitmap.Config.ARGB_8888, "small");
        // A 300×200 request is small enough to keep its width unchanged.
        assertEquals(300, small.bitmap.getWidth());

        images.recycleBitmap(wide, "wide");
        images.recycleBitmap(small, "small");
        assertTrue(wide.isRecycled());
    }
}
