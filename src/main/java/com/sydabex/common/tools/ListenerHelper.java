/*
 * Three static helpers, each looking up a child view by id and attaching one kind of listener. A
 * null parent or an id with no matching view is silently ignored, so callers need no checks.
 */
package com.sydabex.common.tools;

import android.view.View;
import android.widget.AdapterView;

/**
 * Sets a listener on the view of the given id under a parent, when both exist.
 */
public class ListenerHelper {

    public static void setOnClickListener(View.OnClickListener listener, View parent, int id) {
        View view = parent != null ? parent.findViewById(id) : null;
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    public static void setOnTouchListener(View.OnTouchListener listener, View parent, int id) {
        View view = parent != null ? parent.findViewById(id) : null;
        if (view != null) {
            view.setOnTouchListener(listener);
        }
    }

    public static void setOnSpinnerListener(AdapterView.OnItemSelectedListener listener, View parent, int id) {
        View view = parent != null ? parent.findViewById(id) : null;
        // The instanceof test also skips a found view that is not an AdapterView, which would
        // otherwise fail the cast.
        if (view instanceof AdapterView) {
            ((AdapterView<?>) view).setOnItemSelectedListener(listener);
        }
    }
}
