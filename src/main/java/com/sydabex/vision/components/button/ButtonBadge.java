package com.sydabex.vision.components.button;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A round button with a badge in its corner that counts what is waiting behind it (the unread
 * messages of a chat). The whole view takes the clicks.
 */
public class ButtonBadge extends FrameLayout {

    private final ImageView mButton;
    private final TextView mBadge;
    private Drawable mBackgroundButton;

    public ButtonBadge(Context context) {
        this(context, null);
    }

    public ButtonBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);

        mButton = new ImageView(context);
        mButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(mButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mBadge = new TextView(context);
        mBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        mBadge.setGravity(Gravity.CENTER);
        mBadge.setTextColor(Color.WHITE);
        mBadge.setVisibility(View.GONE);
        addView(mBadge, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    /**
     * Shows the count on the badge.
     */
    public void onIncrementBadge(int count) {
        mBadge.setText(String.valueOf(count));
        mBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    public void onclearBadge() {
        mBadge.setText("");
        mBadge.setVisibility(View.GONE);
    }

    /**
     * Without its round background the button shows only its icon.
     */
    public void setTransparent(boolean transparent) {
        mButton.setBackground(transparent ? null : mBackgroundButton);
    }

    public void setBackgroundButton(Drawable background) {
        mBackgroundButton = background;
        mButton.setBackground(background);
    }

    public void setIconButton(Drawable icon) {
        mButton.setImageDrawable(icon);
    }

    public void setBadgeBackground(Drawable background) {
        mBadge.setBackground(background);
    }

    public void setBadgeTextColor(int color) {
        mBadge.setTextColor(color);
    }

    public void setPaddingButton(int padding) {
        mButton.setPadding(padding, padding, padding, padding);
    }

    /**
     * The room left around the button, where the badge sits.
     */
    public void setMarginButton(int margin) {
        LayoutParams params = (LayoutParams) mButton.getLayoutParams();
        params.setMargins(margin, margin, margin, margin);
        mButton.setLayoutParams(params);
    }
}
