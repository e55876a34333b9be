package com.sydabex.vision.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the dialogs that a vision FragmentActivityBase tracks. A dialog shows the layout of
 * getViewResId; when it closes, the activity drops it from its tracking (so the dialog below it
 * shows again) and the dismiss listener, if any, runs.
 */
public abstract class DialogFragmentBase extends DialogFragment {

    /** Tells two dialogs of one class apart; null for a dialog that has no key. */
    protected String mKey;

    private FragmentActivityBase mFragmentActivityBase;
    private DialogInterface.OnDismissListener mOnDismissListener;

    public abstract int getViewResId();

    public void setFragmentActivityBase(FragmentActivityBase fragmentActivityBase) {
        mFragmentActivityBase = fragmentActivityBase;
    }

    public FragmentActivityBase getFragmentActivityBase() {
        return mFragmentActivityBase;
    }

    public void setKey(String key) {
        mKey = key;
    }

    /**
     * A null key matches every dialog, so a class alone finds the first open dialog of that
     * class.
     */
    public boolean checkKey(String key) {
        return key == null || key.equals(mKey);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getViewResId(), container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mFragmentActivityBase != null) {
            mFragmentActivityBase.hideDialogFragment(getClass(), mKey);
        }
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }
}
