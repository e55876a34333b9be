package com.sydabex.common.components.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button of a FloatingActionsMenu. Its title is its label. While it waits for the work it
 * started (an invitation link, for one), it is disabled.
 */
public class FloatingActionButton extends Button {

    private boolean mWaiting = false;

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTitle(String title) {
        setText(title);
    }

    public void setWaitingState(boolean waiting) {
        mWaiting = waiting;
        setEnabled(!waiting);
    }

    public boolean isWaiting() {
        return mWaiting;
    }
}
