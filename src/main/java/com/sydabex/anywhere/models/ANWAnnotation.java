package com.sydabex.anywhere.models;

/**
 * An annotation drawn on a slide: its type (1 line, 2 arrow, 4 rectangle, 8 circle, 16 check
 * mark, 32 text), colour, four coordinates as sent by the server and its text.
 */
public class ANWAnnotation {

    private final int type;
    private final String contentID;
    private final String annotationID;
    private final String color;
    private final String p1;
    private final String p2;
    private final String p3;
    private final String p4;
    private final String text;

    public ANWAnnotation(int type, String contentID, String annotationID, String color, String p1, String p2,
                         String p3, String p4, String text) {
        this.type = type;
        this.contentID = contentID;
        this.annotationID = annotationID;
        this.color = color;
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        this.p4 = p4;
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public String getContentID() {
        return contentID;
    }

    public String getAnnotationID() {
        return annotationID;
    }

    public String getColor() {
        return color;
    }

    public String getP1() {
        return p1;
    }

    public String getP2() {
        return p2;
    }

    public String getP3() {
        return p3;
    }

    public String getP4() {
        return p4;
    }

    /**
     * The text of a text annotation.
     */
    public String getP5() {
        return text;
    }
}
