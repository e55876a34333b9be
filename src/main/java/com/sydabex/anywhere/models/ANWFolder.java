package com.sydabex.anywhere.models;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A folder of the shared documents and the pages it holds, in arrival order.
 */
public class ANWFolder {

    private final String folderID;
    private final List<ANWThumbnail> thumbnails = new CopyOnWriteArrayList<>();

    /**
     * The second value of the server's iFo order (the folder's title) is shown nowhere.
     */
    public ANWFolder(String folderID, String title) {
        this.folderID = folderID;
    }

    public String getFolderID() {
        return folderID;
    }

    public void addThumbnail(String url, String folderID) {
        thumbnails.add(new ANWThumbnail(url));
    }

    public void removeThumbnail(ANWThumbnail thumbnail) {
        thumbnails.remove(thumbnail);
    }

    /**
     * The live list; it may be iterated while thumbnails are removed.
     */
    public List<ANWThumbnail> getThumbnailsList() {
        return thumbnails;
    }
}
