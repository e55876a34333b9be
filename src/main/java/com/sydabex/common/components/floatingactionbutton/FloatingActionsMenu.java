/*
 * setExpanded shows or hides all the other children together and sets the expand button's text,
 * while mExpanded keeps the state between calls. The expand button is added after inflation, or on
 * first attach when the menu was built in code, so it sits last in the vertical column.
 */
package com.sydabex.common.components.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.sydabex.common.R;

/**
 * A column of FloatingActionButtons (the layout's children) above a button of its own, id
 * fab_expand_menu_button, that shows them (expand) or hides them (collapse). A click listener set
 * on that button replaces its own toggle.
 */
public class FloatingActionsMenu extends LinearLayout {

    private final FloatingActionButton mExpandButton;
    private boolean mExpanded = false;

    public FloatingActionsMenu(Context context) {
        this(context, null);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mExpandButton = new FloatingActionButton(context);
        mExpandButton.setId(R.id.fab_expand_menu_button);
        mExpandButton.setOnClickListener(v -> toggle());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This adds the button after the inflated children, so it is the last child, and the menu
        // then starts collapsed.
        addView(mExpandButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setExpanded(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A menu built in code never gets onFinishInflate, so the button is added here when it has
        // no parent, and any state set earlier is applied.
        if (mExpandButton.getParent() == null) {
            addView(mExpandButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            setExpanded(mExpanded);
        }
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void expand() {
        setExpanded(true);
    }

    public void collapse() {
        setExpanded(false);
    }

    public void toggle() {
        setExpanded(!mExpanded);
    }

    private void setExpanded(boolean expanded) {
        mExpanded = expanded;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The expand button stays visible so that a collapsed menu can still be reopened.
            if (child != mExpandButton) {
                child.setVisibility(expanded ? VISIBLE : GONE);
            }
        }
        mExpandButton.setText(expanded ? R.string.common_fab_menu_collapse : R.string.common_fab_menu_expand);
    }
}
