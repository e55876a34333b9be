/*
 * setParams must run before the animation starts, because it records the view's current measured
 * size as the start point. Each frame then writes a size between that start and the target into
 * the view's layout params.
 */
package com.sydabex.anywhere.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout size from its size at the start to the one given by setParams.
 */
public class ANWResizeView extends Animation {

    private final View mView;
    private int mFromWidth;
    private int mFromHeight;
    private int mToWidth;
    private int mToHeight;

    public ANWResizeView(View view) {
        mView = view;
    }

    public void setParams(int width, int height) {
        mFromWidth = mView.getWidth();
        mFromHeight = mView.getHeight();
        mToWidth = width;
        mToHeight = height;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = mView.getLayoutParams();
        if (params == null) {
            return;
        }
        // The size is linear in interpolatedTime: going from 100 to 300, a time of 0.5 gives 100 +
        // 200 * 0.5 = 200. The int cast truncates toward zero.
        params.width = (int) (mFromWidth + (mToWidth - mFromWidth) * interpolatedTime);
        params.height = (int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
        mView.setLayoutParams(params);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
