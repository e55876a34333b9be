package com.sydabex.anywhere.models;

import com.sydabex.anywhere.controllers.ImageController;

/**
 * A page of a shared document: its content.pull address and, once downloaded, its image.
 */
public class ANWThumbnail {

    private final String url;
    private ImageController.BitmapWithKey bitmap;

    public ANWThumbnail(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The value of the address's "param", which is the content id; "" when the address has none.
     */
    public String getContentID() {
        if (url == null) {
            return "";
        }
        int start = url.indexOf("?param=");
        if (start < 0) {
            return "";
        }
        start += "?param=".length();
        int end = url.indexOf('&', start);
        return end < 0 ? url.substring(start) : url.substring(start, end);
    }

    public synchronized ImageController.BitmapWithKey getBitmap() {
        return bitmap;
    }

    /**
     * The image set before is released, unless it is set again.
     */
    public synchronized void setBitmap(ImageController.BitmapWithKey bitmap) {
        if (this.bitmap != null && this.bitmap != bitmap) {
            ImageController.getInstance().recycleBitmap(this.bitmap, "ANWThumbnail");
        }
        this.bitmap = bitmap;
    }
}
