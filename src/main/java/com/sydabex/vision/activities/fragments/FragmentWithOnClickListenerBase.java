package com.sydabex.vision.activities.fragments;

import android.view.View;

import com.sydabex.vision.activities.FragmentBase;

/**
 * A fragment whose buttons all report to onClickById.
 */
public abstract class FragmentWithOnClickListenerBase extends FragmentBase implements View.OnClickListener {

    public abstract void onClickById(int id);

    @Override
    public void onClick(View v) {
        onClickById(v.getId());
    }

    /**
     * Listens to the view of that id under parent; nothing happens when there is none.
     */
    protected void setOnClickListener(View parent, int id) {
        if (parent != null) {
            View view = parent.findViewById(id);
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }
}
