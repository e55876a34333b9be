/*
 * Each accessor forwards straight to the wrapped MotionEvent, and instances come from wrap; the
 * protected constructor and field let a subclass build on the same event.
 */
package com.sydabex.common.activities.extensions;

import android.view.MotionEvent;

/**
 * A MotionEvent seen through the calls of the touch views (single and multi touch).
 */
public class ANWWrapMotionEvent {
    protected final MotionEvent event;

    protected ANWWrapMotionEvent(MotionEvent event) {
        this.event = event;
    }

    public static ANWWrapMotionEvent wrap(MotionEvent event) {
        return new ANWWrapMotionEvent(event);
    }

    public int getAction() {
        return event.getAction();
    }

    public float getX() {
        return event.getX();
    }

    /**
     * pointerIndex runs from 0 to getPointerCount() - 1 and is not a pointer id; getPointerId maps
     * an index to its id.
     */
    public float getX(int pointerIndex) {
        return event.getX(pointerIndex);
    }

    public float getY() {
        return event.getY();
    }

    public float getY(int pointerIndex) {
        return event.getY(pointerIndex);
    }

    public int getPointerCount() {
        return event.getPointerCount();
    }

    public int getPointerId(int pointerIndex) {
        return event.getPointerId(pointerIndex);
    }
}
