package com.sydabex.common.tools;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Runs a callback once, after the next layout of a view, when its sizes are known.
 */
public class ViewObserverHelper {

    public interface ViewObserverCallback {
        void execute();
    }

    public static void execute(final View view, final ViewObserverCallback callback) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                callback.execute();
            }
        });
    }
}
