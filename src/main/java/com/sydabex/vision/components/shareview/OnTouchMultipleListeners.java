package com.sydabex.vision.components.shareview;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each touch to every listener added, in order; the touch is consumed once one of them
 * consumes it.
 */
public class OnTouchMultipleListeners implements View.OnTouchListener {

    private final List<View.OnTouchListener> mListeners = new ArrayList<>();

    public void addListener(View.OnTouchListener listener) {
        mListeners.add(listener);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean consumed = false;
        for (View.OnTouchListener listener : mListeners) {
            consumed = listener.onTouch(view, event) || consumed;
        }
        return consumed;
    }
}
