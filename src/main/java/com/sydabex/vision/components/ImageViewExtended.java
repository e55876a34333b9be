/*
 * AppCompatImageView subclass that adds nothing: its three constructors pass straight to the
 * superclass, so it behaves as a plain AppCompatImageView wherever it is used.
 */
package com.sydabex.vision.components;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * The image view of the participant rows.
 */
public class ImageViewExtended extends AppCompatImageView {

    public ImageViewExtended(Context context) {
        super(context);
    }

    public ImageViewExtended(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewExtended(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
