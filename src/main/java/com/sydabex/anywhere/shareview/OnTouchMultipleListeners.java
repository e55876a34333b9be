/*
 * Lets a view carry several touch listeners by passing each event to all of them in the order they
 * were added.
 */
package com.sydabex.anywhere.shareview;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class OnTouchMultipleListeners implements View.OnTouchListener {

    private List<View.OnTouchListener> ordersListeners = new ArrayList<View.OnTouchListener>();

    public void clean() {
        ordersListeners.clear();
    }

    public void addListener(View.OnTouchListener orderListener) {
        ordersListeners.add(orderListener);
    }
    public void removeListener(View.OnTouchListener orderListener) {
        ordersListeners.remove(orderListener);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        boolean prevChain = false;
        for(View.OnTouchListener orderListener : ordersListeners) {
            // Every listener is called even after one returns true, and prevChain stays true once
            // set, so the result is true if any listener returned true and false for an empty
            // list.
            if(orderListener.onTouch(view, event)
            || prevChain) {
                prevChain = true;
            } else {
                prevChain = false;
            }
        }

        return prevChain;
    }
}
