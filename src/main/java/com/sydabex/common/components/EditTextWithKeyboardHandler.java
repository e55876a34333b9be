package com.sydabex.common.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * An EditText that knows when the user is typing in it: it enters edit mode when it takes the
 * focus, and leaves it when the keyboard is closed with the back key or when leaveEditText is
 * called. Leaving hides the keyboard and hands the focus to a hidden view, so no field keeps it.
 * The listener is optional.
 */
public class EditTextWithKeyboardHandler extends EditText {

    public boolean isInEditMode = false;

    private IEditTextListener mListener;
    private View mHiddenFocus;
    private Activity mActivity;

    public EditTextWithKeyboardHandler(Context context) {
        super(context);
    }

    public EditTextWithKeyboardHandler(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextWithKeyboardHandler(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEditTextListener(IEditTextListener listener, View hiddenFocus, Activity activity) {
        mListener = listener;
        mHiddenFocus = hiddenFocus;
        mActivity = activity;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Moving to another field is not a leave: that field enters edit mode in turn.
        if (focused && !isInEditMode) {
            isInEditMode = true;
            if (mListener != null) mListener.onEditTextEnter();
        } else if (!focused) {
            isInEditMode = false;
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The back key closes the keyboard; the field is left with it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && isInEditMode) {
            leaveEditText();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * The keyboard is gone after a pause, so a field still in edit mode is left.
     */
    public void onResume() {
        if (isInEditMode) leaveEditText();
    }

    public void leaveEditText() {
        isInEditMode = false;
        Context context = mActivity != null ? mActivity : getContext();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
        if (mHiddenFocus != null) {
            mHiddenFocus.requestFocus();
        } else {
            clearFocus();
        }
        if (mListener != null) mListener.onEditTextLeave();
    }
}
