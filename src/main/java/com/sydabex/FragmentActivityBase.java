/*
 * Base activity that sets up fonts and custom view inflation and keeps a stack of the dialog
 * fragments it has shown. Dialogs are pushed by showDialogFragment and taken out by
 * hideDialogFragment, and after each change only the last dialog in the list is left visible. If
 * the system recreates the activity, onCreate rebuilds that list from the fragment manager. It can
 * also pin the screen to its current orientation and release it again.
 */
package com.sydabex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import com.sydabex.common.components.fonts.DefaultFactory;
import com.sydabex.common.components.fonts.FontManager;
import com.sydabex.common.util.ANWDebug;

import java.util.ArrayList;

/**
 * Implements common features used in activities
 *
 */

public abstract class FragmentActivityBase extends FragmentActivity
{
    //region Static fields
    private static final String TAG = FragmentActivityBase.class.getSimpleName();
    //endregion

    //region Fields
    private ArrayList<DialogFragmentBase> mOpenedDialogs = new ArrayList<>();
    /**
     * Dialog waiting to be shown by onResume; it is shown only when the resume follows a pause,
     * and then cleared.
     */
    private DialogFragmentBase mShowDialogOnResume;
    /**
     * Set in onPause and cleared at the end of onResume, so onResume can tell a return from a
     * pause apart from the first resume.
     */
    private boolean mPaused = false;
    //endregion

    //region Overrides
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Any exception, including one from super.onCreate, is logged and not rethrown.
        try {
            super.onCreate(savedInstanceState);
            ANWDebug.log(TAG, "onCreate: " + this.getClass().getName());
            FontManager.getInstance().initialize(this, R.xml.fonts);

            // If the app was killed by the system find already created fragments
            if (savedInstanceState != null && mOpenedDialogs.size() == 0) {
                FragmentManager manager = getSupportFragmentManager();
                if (manager != null && manager.getFragments() != null) {
                    DialogFragmentBase dlg = null;
                    // Iterates over an array copy rather than the manager's live list.
                    for (Fragment fragment : manager.getFragments().toArray(new Fragment[manager.getFragments().size()])) {
                        if (fragment instanceof DialogFragmentBase) {
                            dlg = (DialogFragmentBase) fragment;
                            mOpenedDialogs.add(dlg);
                            // Gives each restored dialog the same back reference that
                            // showDialogFragment sets for new ones.
                            dlg.setFragmentActivityBase(this);
                        }
                    }
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs)
    {
        View view = null;

        try
        {
            // Returning null, which also happens after an exception, lets the inflater fall back
            // to its default view creation.
            view = (new DefaultFactory()).onCreateView(name, context, attrs);
        }
        catch (Exception e)
        {
            ANWDebug.log(TAG, e);
        }

        return view;
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            mPaused = true;
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // A pending dialog is shown only on a resume that comes after onPause.
            if (mPaused && mShowDialogOnResume != null) {
                showDialogFragment(mShowDialogOnResume);
                mShowDialogOnResume = null;
            }
            mPaused = false;
            // Reapplies visibility so that only the top dialog is shown after returning.
            hideAllDialogsExceptLast();
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            super.onDestroy();
        }
        catch (Exception e)
        {
            ANWDebug.log(TAG, e);
        }
    }
    //endregion

    //region Methods
    @SuppressLint("NewApi")
    public void lockOrientation()
    {
        // Compares rotation with the display size to choose the fixed orientation that matches the
        // current screen. For example, ROTATION_90 on a 1920x1080 display gives LANDSCAPE, while
        // on a 1080x1920 display it gives REVERSE_PORTRAIT.
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        int width = size.x;

        switch (rotation)
        {
            case Surface.ROTATION_90:
                if (width > height)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                break;

            case Surface.ROTATION_180:
                if (height > width)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;

            case Surface.ROTATION_270:
                if (width > height)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            // Covers ROTATION_0.
            default:
                if (height > width)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
        }
        ANWDebug.log(TAG, "Orientation locked");
    }

    public void unlockOrientation()
    {
        // UNSPECIFIED lets the system choose the orientation again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        ANWDebug.log(TAG, "Orientation unlocked");
    }

    /**
     * Returns the first dialog whose exact class is cls (a subclass does not match) and whose
     * checkKey accepts key, or null if none does.
     */
    private DialogFragmentBase getDialog(Class<? extends DialogFragmentBase> cls, String key) {
        for(DialogFragmentBase dialog : mOpenedDialogs) {
            if (dialog.getClass() == cls && dialog.checkKey(key)) {
                return dialog;
            }
        }
        return null;
    }

    private void showDialogFragment(final DialogFragmentBase dlg) {
            try {
                FragmentManager supportFragmentManager = getSupportFragmentManager();
                // The dialog is added before show so that hideAllDialogsExceptLast treats it as
                // the top one.
                mOpenedDialogs.add(dlg);
                dlg.setFragmentActivityBase(this);
                dlg.show(supportFragmentManager, TAG);
                hideAllDialogsExceptLast();
            } catch (Exception e) {
                // If showing fails, the dialog is removed from the list again so it is not tracked
                // as open.
                mOpenedDialogs.remove(dlg);
                ANWDebug.log(TAG, "" + e);
            }
    }

    /**
     * Only dialogs that already have a view are handled, and each visibility change is posted to
     * the UI thread. With three open dialogs, indexes 0 and 1 become INVISIBLE and index 2 becomes
     * VISIBLE.
     */
    private void hideAllDialogsExceptLast() {
        try {
            for (int i = 0; i < mOpenedDialogs.size(); i++) {
                if (mOpenedDialogs.get(i).getView() != null) {
                    final int idx = i;
                    runOnUiThread(()->{
                        // The list and its size are read again when the runnable runs, not when it
                        // was posted.
                        View dlgView = mOpenedDialogs.get(idx).getView();
                        if (dlgView != null) {
                            if (idx == mOpenedDialogs.size() - 1) {
                                dlgView.setVisibility(View.VISIBLE);
                            } else {
                                dlgView.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }

    }

    public void hideDialogFragment(Class<? extends DialogFragmentBase> cls, String key)
    {
        try {
            DialogFragmentBase dlg = getDialog(cls, key);
            if (dlg != null) {
                // The dialog leaves the tracked list, and visibility is reapplied so that the
                // dialog now last becomes the visible one.
                mOpenedDialogs.remove(dlg);
                hideAllDialogsExceptLast();
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }
    //endregion
}
