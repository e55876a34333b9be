package com.sydabex;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

/**
 * Base of the dialogs that a FragmentActivityBase tracks. A dialog knows its activity, and when
 * it closes the activity drops it from its tracking, so the dialog below it shows again.
 */
public abstract class DialogFragmentBase extends DialogFragment {

    /** Tells two dialogs of one class apart; null for a dialog that has no key. */
    protected String mKey;

    private FragmentActivityBase mFragmentActivityBase;

    public void setFragmentActivityBase(FragmentActivityBase fragmentActivityBase) {
        mFragmentActivityBase = fragmentActivityBase;
    }

    protected FragmentActivityBase getFragmentActivityBase() {
        return mFragmentActivityBase;
    }

    /**
     * A null key matches every dialog, so a class alone finds the first open dialog of that
     * class.
     */
    public boolean checkKey(String key) {
        return key == null || key.equals(mKey);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mFragmentActivityBase != null) {
            mFragmentActivityBase.hideDialogFragment(getClass(), mKey);
        }
    }
}
