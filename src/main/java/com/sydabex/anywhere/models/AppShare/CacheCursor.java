package com.sydabex.anywhere.models.AppShare;

import com.sydabex.anywhere.controllers.ImageController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The images of the sharer's cursors, by cursor type. A type is downloaded once: the first state
 * query of an unknown type asks for its download, later ones wait until setCursor stores it.
 */
public enum CacheCursor {
    CACHE;

    public static final int STATE_CACHED = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_TO_DOWNLOAD = 2;

    private final Map<String, ImageController.BitmapWithKey> mCursors = new HashMap<>();
    private final Set<String> mDownloading = new HashSet<>();

    /**
     * STATE_CACHED when the image is here, STATE_DOWNLOADING while it is on its way, else
     * STATE_TO_DOWNLOAD, once: the caller then downloads it.
     */
    public synchronized int getStateCursor(String cursorType) {
        if (mCursors.get(cursorType) != null) {
            return STATE_CACHED;
        }
        if (!mDownloading.add(cursorType)) {
            return STATE_DOWNLOADING;
        }
        return STATE_TO_DOWNLOAD;
    }

    /**
     * Null until the image of this type is stored.
     */
    public synchronized ImageController.BitmapWithKey getCursor(String cursorType) {
        return mCursors.get(cursorType);
    }

    /**
     * Stores the downloaded image of a type; null after a failed download, so that the type is
     * asked for again.
     */
    public synchronized void setCursor(String cursorType, ImageController.BitmapWithKey cursor) {
        mDownloading.remove(cursorType);
        if (cursor != null) {
            mCursors.put(cursorType, cursor);
        }
    }
}
