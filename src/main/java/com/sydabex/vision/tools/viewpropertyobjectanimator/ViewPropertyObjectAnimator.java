/*
 * Collects one PropertyValuesHolder per property call into mValues, and get() turns the list into
 * a new ObjectAnimator on the view. Calls made after get() only affect animators built by later
 * get() calls. The builder is never reset, so each get() yields a fresh animator with every value
 * added so far. withLayer only sets a flag that get() reads when it builds the animator.
 */
package com.sydabex.vision.tools.viewpropertyobjectanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

import java.util.ArrayList;

/**
 * Builds an ObjectAnimator of a view's properties in the style of View.animate(), so that the
 * animations of several views can be played together in an AnimatorSet.
 */
public class ViewPropertyObjectAnimator {

    private final View mView;
    private final ArrayList<PropertyValuesHolder> mValues = new ArrayList<>();
    private boolean mWithLayer = false;

    private ViewPropertyObjectAnimator(View view) {
        mView = view;
    }

    public static ViewPropertyObjectAnimator animate(View view) {
        return new ViewPropertyObjectAnimator(view);
    }

    /**
     * A single value is the end target; ObjectAnimator reads the view's current translation as the
     * start when the animation begins.
     */
    public ViewPropertyObjectAnimator translationX(float translationX) {
        mValues.add(PropertyValuesHolder.ofFloat(View.TRANSLATION_X, translationX));
        return this;
    }

    public ViewPropertyObjectAnimator translationY(float translationY) {
        mValues.add(PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, translationY));
        return this;
    }

    /**
     * The view draws in a hardware layer while the animation runs.
     */
    public ViewPropertyObjectAnimator withLayer() {
        mWithLayer = true;
        return this;
    }

    public ObjectAnimator get() {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(mView, mValues.toArray(new PropertyValuesHolder[0]));
        if (mWithLayer) {
            // Captured when get() runs, not when the animation starts, and restored at the end;
            // for example, a view with LAYER_TYPE_NONE draws in hardware while the animation runs
            // and is back to NONE afterwards. onAnimationEnd also fires after a cancel, so a
            // cancelled animation restores the layer type too.
            final int layerType = mView.getLayerType();
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mView.setLayerType(layerType, null);
                }
            });
        }
        return animator;
    }
}
