package com.sydabex.anywhere.models;

/**
 * A document of the conference's content bank (the server's library), which can be added to the
 * shared documents.
 */
public class ANWContentBank {

    private final String id;
    private final String fileTitle;

    public ANWContentBank(String id, String fileTitle) {
        this.id = id;
        this.fileTitle = fileTitle;
    }

    public String getId() {
        return id;
    }

    public String getFileTitle() {
        return fileTitle;
    }
}
