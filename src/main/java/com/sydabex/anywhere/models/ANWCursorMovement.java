package com.sydabex.anywhere.models;

/**
 * A move of the sharer's cursor: its type (the name of its image) and position.
 */
public class ANWCursorMovement {

    private final String cursorType;
    private final int x;
    private final int y;

    public ANWCursorMovement(String cursorType, int x, int y) {
        this.cursorType = cursorType;
        this.x = x;
        this.y = y;
    }

    public String getCursorType() {
        return cursorType;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
