package com.sydabex.anywhere.models;

import android.graphics.Bitmap;

import com.sydabex.anywhere.controllers.ImageController;

/**
 * One frame of an image-based application share: a key frame (the whole screen) or a patch drawn
 * at (x, y) over it, with its image once downloaded.
 */
public class ANWAppShareData {

    private final String imgFileName;
    private final boolean keyFrame;
    private final int x;
    private final int y;
    private ImageController.BitmapWithKey bitmap;
    private volatile boolean cancelled = false;

    public ANWAppShareData(String imgFileName, boolean keyFrame, int x, int y) {
        this.imgFileName = imgFileName;
        this.keyFrame = keyFrame;
        this.x = x;
        this.y = y;
    }

    public String getImgFileName() {
        return imgFileName;
    }

    public boolean isKeyFrame() {
        return keyFrame;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public synchronized void setBitmap(ImageController.BitmapWithKey bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Null until the image is downloaded, and after recyleBitmap.
     */
    public synchronized Bitmap getBitmap() {
        return bitmap == null ? null : bitmap.bitmap;
    }

    /**
     * Releases the image once it has been drawn.
     */
    public synchronized void recyleBitmap() {
        if (bitmap != null) {
            ImageController.getInstance().recycleBitmap(bitmap, "ANWAppShareData " + imgFileName);
            bitmap = null;
        }
    }

    /**
     * Marks a frame that is dropped from the queue, so that it is not drawn when its image
     * arrives.
     */
    public void setCancelledValue() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
