/*
 * Checks ANWCache's file-backed slide store: a picture saved under a content id is decoded back as
 * a BitmapWithKey with that key, and after deletion that id yields null. An empty or missing file
 * also yields null, and clearing removes every file from the app's files directory. The png helper
 * builds real PNG bytes with javax ImageIO so that decoding is exercised.
 */
package com.sydabex.anywhere.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.sydabex.anywhere.controllers.ImageController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ANWCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An all-black RGB image of the requested size is enough, since only the decoded
        // dimensions are checked.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void savedSlideIsFoundByItsContentIdUntilDeleted() throws IOException {
        ANWCache.SavePicture(context, "55", png(40, 30));

        ImageController.BitmapWithKey slide = ANWCache.GetPicture(context, "55");
        // The returned key is the content id, and the decoded size matches the 40×30 PNG that was
        // saved.
        assertEquals("55", slide.key);
        assertEquals(40, slide.bitmap.getWidth());
        assertEquals(30, slide.bitmap.getHeight());

        ANWCache.DeletePicture(context, "55");
        assertNull(ANWCache.GetPicture(context, "55"));
    }

    @Test
    public void missingOrEmptyFileIsNoSlide() {
        // Saving zero bytes does not produce a slide: reading "56" back gives null, just as
        // reading "57", which was never saved, does.
        ANWCache.SavePicture(context, "56", new byte[0]);
        assertNull(ANWCache.GetPicture(context, "56"));
        assertNull(ANWCache.GetPicture(context, "57"));
    }

    @Test
    public void clearingEmptiesTheFilesDirectory() throws IOException {
        ANWCache.SavePicture(context, "55", png(4, 4));
        ANWCache.SavePicture(context, "56", png(4, 4));
        ANWCache.ClearCache(context);
        // The check goes through context.fileList(), so no other file may be left in the files
        // directory after ClearCache.
        assertEquals(0, context.fileList().length);
    }
}
