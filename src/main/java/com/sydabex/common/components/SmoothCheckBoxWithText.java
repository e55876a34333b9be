package com.sydabex.common.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A check box with its label, as the login form's "remember me".
 */
public class SmoothCheckBoxWithText extends CheckBox {

    public SmoothCheckBoxWithText(Context context) {
        super(context);
    }

    public SmoothCheckBoxWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmoothCheckBoxWithText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
