/*
 * Base activity that tracks its open dialog fragments in a list whose last entry is the one left
 * visible. Each show adds to the list, each hide removes from it, and every change reruns the
 * visibility pass. Requests are deduplicated by exact class plus key, and message dialogs
 * requested while paused are held and shown on the next resume. It also initializes FontManager,
 * routes view inflation through DefaultFactory, restores dialog tracking after recreation, and can
 * pin or release the screen orientation.
 */
package com.sydabex.vision.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import com.sydabex.common.components.fonts.DefaultFactory;
import com.sydabex.common.components.fonts.FontManager;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.common.util.ANWDebug.eSeverityType;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.fragments.dialogs.RenameDialogFragment;
import com.sydabex.vision.components.ConnectionLostDialogFragment;
import com.sydabex.vision.components.MessageDialogFragment;
import com.sydabex.vision.components.WaitLowConsumptionModeDialogFragment;
import com.sydabex.vision.controllers.VisionPopupController;
import com.sydabex.vision.controllers.VisionPopupController.MessageType;

import java.util.ArrayList;

public abstract class FragmentActivityBase extends FragmentActivity {

    private static final String TAG = FragmentActivityBase.class.getSimpleName();

    // ---------------------------------------------------------------------------------------------
    private ArrayList<DialogFragmentBase> mOpenedDialogs = new ArrayList<>();
    /**
     * True between onPause and onResume; decides whether a message dialog is shown now or
     * deferred.
     */
    private boolean mPaused = false;
    /**
     * Holds one deferred dialog; a second request while paused replaces it.
     */
    private DialogFragmentBase mShowDialogOnResume;

    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Any failure, even from super.onCreate, is only logged.
        try {
            super.onCreate(savedInstanceState);
            Log.d(TAG, "onCreate: " + getClass().getName());
            FontManager.getInstance().initialize(this, R.xml.fonts);
            // After recreation the fragment manager restores dialog fragments, but this list
            // starts empty, so the restored instances are collected and linked back to this
            // activity.
            if (savedInstanceState != null && mOpenedDialogs.size() == 0) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (fragmentManager != null && fragmentManager.getFragments() != null) {
                    // Iterates over an array copy rather than the manager's list itself.
                    Fragment[] fragments = fragmentManager.getFragments().toArray(new Fragment[fragmentManager.getFragments().size()]);
                    for (Fragment f : fragments) {
                        if (f instanceof DialogFragmentBase) {
                            DialogFragmentBase dialogFragment = (DialogFragmentBase) f;
                            mOpenedDialogs.add(dialogFragment);
                            dialogFragment.setFragmentActivityBase(this);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "" + ex);
        }
    }

    @Override
    public View onCreateView(String name, @NonNull Context context, @NonNull AttributeSet attrs) {
        // Every inflated view goes through DefaultFactory; on an exception null is returned, which
        // leaves inflation to the framework's default path.
        try {
            DefaultFactory customFontDefaultViewFactory = new DefaultFactory();
            return customFontDefaultViewFactory.onCreateView(name, context, attrs);
        } catch (Exception ex) {
            Log.e(TAG, "" + ex);
        }
        return null;
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            mPaused = true;
        } catch (Exception ex) {
            Log.e(TAG, "" + ex);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();

            // A dialog deferred while paused is shown before the visibility pass, so it becomes
            // the top entry.
            if (mPaused && mShowDialogOnResume != null) {
                showDialogFragment(mShowDialogOnResume);
                mShowDialogOnResume = null;
            }

            mPaused = false;

            hideAllDialogsExceptLast();
        } catch (Exception ex) {
            Log.e(TAG, "" + ex);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
        } catch (Exception ex) {
            Log.e(TAG, "" + ex);
        }
    }

    /**
     * Pins the current orientation by combining rotation with display size. For example,
     * ROTATION_90 on a 1920x1080 display requests landscape, and ROTATION_180 on a 1080x1920
     * display requests reverse portrait.
     */
    @SuppressLint("NewApi")
    public void lockOrientation() {

        int rotation;
        int width;
        int height;


        Display display = getWindowManager().getDefaultDisplay();
        rotation = display.getRotation();

        // The size follows the current rotation, so width greater than height means the display
        // currently looks landscape.
        Point size = new Point();
        display.getSize(size);
        height = size.y;
        width = size.x;

        switch (rotation) {
            case Surface.ROTATION_90:
                if (width > height) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                break;
            // Unknown rotation values fall through to the ROTATION_0 handling.
            default:
            case Surface.ROTATION_0:
                if (height > width) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;

            case Surface.ROTATION_270:
                if (width > height) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            case Surface.ROTATION_180:
                if (height > width) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;
        }
        Log.d(TAG, "XXX Orientation locked");
    }

    /**
     * Lets the system choose the orientation again, undoing lockOrientation.
     */
    public void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        Log.v(TAG, "Orientation unlocked");
    }

    /**
     * Looks up with a null key; whether a dialog matches a null key is decided by its checkKey.
     */
    public DialogFragmentBase getDialog(Class<? extends DialogFragmentBase> classItem) {
        return getDialog(classItem, null);
    }

    /**
     * Matches only the exact runtime class, so subclasses do not count, and leaves the key
     * comparison to the dialog itself.
     */
    private DialogFragmentBase getDialog(Class<? extends DialogFragmentBase> classItem, String key) {
        for (DialogFragmentBase dialog : mOpenedDialogs) {
            if (dialog.getClass() == classItem && dialog.checkKey(key)) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * Creates the dialog by reflection, which needs a public no-argument constructor. Returns null
     * when a dialog of that class is already open or creation fails.
     */
    public DialogFragmentBase showDialogFragment(Class<? extends DialogFragmentBase> classItem) {
        try {
            if (getDialog(classItem) == null) {
                return showDialogFragment(classItem.newInstance());
            } else {
                Log.w(TAG, String.format("%1$s already opened", classItem.toString()));
            }
        } catch (Exception ex) {
            Log.e(TAG, "" + ex);
        }
        return null;
    }

    /**
     * The default value is used as the key in the duplicate check.
     */
    public DialogFragmentBase showRenameDialogFragment(String defaultValue) {
        try {
            if (getDialog(RenameDialogFragment.class, defaultValue) == null) {
                return showDialogFragment(RenameDialogFragment.newInstance(defaultValue));
            } else {
                ANWDebug.log(TAG, String.format("%1$s already opened", RenameDialogFragment.class.toString()), eSeverityType.WARN);
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
        return null;
    }

    /**
     * Shorthand with no key, no close button, no parameters, and cancelable set to true.
     */
    public DialogFragmentBase showMessageDialogFragment(String title, String description, VisionPopupController.MessageType messageType, String okButtonText) {
        return showMessageDialogFragment(null, title, description, false, messageType, null, okButtonText, true);
    }

    public DialogFragmentBase showMessageDialogFragment(String title, String description, VisionPopupController.MessageType messageType, String okButtonText, boolean cancelable) {
        return showMessageDialogFragment(null, title, description, false, messageType, null, okButtonText, cancelable);
    }

    /**
     * Same as the full overload with cancelable set to true.
     */
    public DialogFragmentBase showMessageDialogFragment(String key, String title, String description, boolean showCloseButton, VisionPopupController.MessageType messageType, String parameters, String okButtonText) {
        return showMessageDialogFragment(key, title, description, showCloseButton, messageType, parameters, okButtonText, true);
    }

    /**
     * Shown without a duplicate check, unlike the class-based and message variants.
     */
    public DialogFragmentBase showConnectionLostDialogFragment() {
        try {
            return showDialogFragment(ConnectionLostDialogFragment.newInstance());
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
        return null;
    }

    public DialogFragmentBase showWaitLowConsumptionModeDialogFragment() {
        try {
            return showDialogFragment(WaitLowConsumptionModeDialogFragment.newInstance());
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
        return null;
    }

    /**
     * Full message dialog builder. Returns null when a dialog with that key is already open, when
     * showing fails, or when the activity is paused and the dialog is deferred.
     */
    public DialogFragmentBase showMessageDialogFragment(String key, String title, String description, boolean showCloseButton, VisionPopupController.MessageType messageType, String parameters, String okButtonText, boolean cancelable) {
        try {
            if (getDialog(MessageDialogFragment.class, key) == null) {
                MessageDialogFragment dialog = MessageDialogFragment.newInstance(title, description, showCloseButton);
                dialog.setCancelable(cancelable);
                // A null or empty text falls back to the common OK string.
                if (!TextUtils.isEmpty(okButtonText)){
                    dialog.setOkButtonText(okButtonText);
                } else {
                    dialog.setOkButtonText(getString(R.string.common_popup_ok));
                }
                // MessageType.NULL leaves the dialog's own type as it is; the connection-lost type
                // also gets the spinner animation.
                if (messageType != MessageType.NULL) {
                    dialog.setMessageType(messageType);
                    if (messageType == MessageType.MESSAGETYPE_CONNECTION_LOST) {
                        dialog.setAnimatedGif(R.drawable.vision_mobile_59_spinner);
                    }
                }
                if (parameters != null) {
                    dialog.setParameter(parameters);
                }
                if (key != null) {
                    dialog.setKey(key);
                }

                // While paused, the dialog is parked for onResume instead of being committed,
                // because fragment transactions after state saving throw IllegalStateException.
                if (mPaused) {
                    mShowDialogOnResume = dialog;
                } else {
                    return showDialogFragment(dialog);
                }
            } else {
                ANWDebug.log(TAG, String.format("%1$s already opened", MessageDialogFragment.class.toString()), eSeverityType.WARN);
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
        return null;
    }

    // ---------------------------------------------
    private DialogFragmentBase showDialogFragment(DialogFragmentBase fragment) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Added before show, so the visibility pass below treats it as the top dialog.
            mOpenedDialogs.add(fragment);
            fragment.setFragmentActivityBase(this);
            // Every dialog is committed under the same fragment tag.
            fragment.show(fragmentManager, TAG);
            hideAllDialogsExceptLast();
            return fragment;
        } catch (Exception ex) {
            // Removes the tracking again, so a failed show is not counted as open and does not
            // block later requests.
            mOpenedDialogs.remove(fragment);
            Log.e(TAG, "" + ex);
        }
        return null;
    }

    // -------------------------
    private void hideAllDialogsExceptLast() {
        try {
            // Only dialogs whose view already exists get a task. Each task rereads the list when
            // it runs, shows its entry only if that entry is then the last, and hides the others
            // with INVISIBLE so their layout is kept. For example, with three views, indexes 0 and
            // 1 go invisible and index 2 stays visible.
            for (int i = 0; i < mOpenedDialogs.size(); i++) {
                if (mOpenedDialogs.get(i).getView() != null) {
                    final int finalDialogIndex = i;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            View dialogView = mOpenedDialogs.get(finalDialogIndex).getView();
                            if (dialogView != null) {
                                if (finalDialogIndex == mOpenedDialogs.size() - 1) {
                                    dialogView.setVisibility(View.VISIBLE);
                                } else {
                                    dialogView.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    });
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "" + ex);
        }
    }

    /**
     * Stops tracking the matching dialog and reruns the visibility pass so the new last one shows;
     * the fragment itself is not dismissed here.
     */
    public void hideDialogFragment(Class<? extends DialogFragmentBase> classItem, String key) {
        try {
            DialogFragmentBase dialog = getDialog(classItem, key);
            if (dialog != null) {
                mOpenedDialogs.remove(dialog);
                hideAllDialogsExceptLast();
            }
        } catch (Exception ex) {
            Log.e(TAG, "" + ex);
        }
    }

    /**
     * True while any dialog is tracked, including ones restored in onCreate.
     */
    public boolean haveDialogFragment() {
        return mOpenedDialogs.size() > 0;
    }
}
