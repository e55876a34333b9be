/*
 * startLoadingAnimation fades the button between full and 40% opacity, each way over 600 ms,
 * repeating until stopLoadingAnimation clears it.
 */
package com.sydabex.common.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;

/**
 * A button that pulses while the work it started is running (a login, for one).
 */
public class AnimateButton extends Button {

    private static final long PULSE_DURATION = 600;

    public AnimateButton(Context context) {
        super(context);
    }

    public AnimateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startLoadingAnimation() {
        AlphaAnimation pulse = new AlphaAnimation(1f, 0.4f);
        pulse.setDuration(PULSE_DURATION);
        // REVERSE makes each repeat run back the other way, 1 to 0.4 and then 0.4 to 1, so the
        // fade never jumps.
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(Animation.INFINITE);
        startAnimation(pulse);
    }

    public void stopLoadingAnimation() {
        clearAnimation();
    }
}
