package com.sydabex.vision.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

/**
 * An image button that swaps its image with a short pop, and that can drop its background (the
 * transparent look of the fullscreen mode) and get it back.
 */
public class AnimateImageButton extends AppCompatImageButton {
    private static final long CHANGE_DURATION = 150;

    private Drawable mSavedBackground;
    private boolean mTransparent = false;

    public AnimateImageButton(Context context) {
        super(context);
    }

    public AnimateImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimateImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void changeImage(int drawableRes) {
        setImageResource(drawableRes);
        setScaleX(0.8f);
        setScaleY(0.8f);
        animate().scaleX(1f).scaleY(1f).setDuration(CHANGE_DURATION);
    }

    public void setTransparent(boolean transparent) {
        if (transparent == mTransparent) {
            return;
        }
        mTransparent = transparent;
        if (transparent) {
            mSavedBackground = getBackground();
            setBackgroundColor(Color.TRANSPARENT);
        } else {
            setBackground(mSavedBackground);
        }
    }
}
