/*
 * Builds, shows and closes the app's message popups. createPopupMessage stores the texts in an
 * argument bundle and ties the popup to its activity. The other setters either add to that same
 * bundle or keep the actions in fields. onCreateView reads the bundle back into the layout once,
 * and onStart styles the window. The bundle setters therefore need the bundle that
 * createPopupMessage makes, and must run before the view is built. show() needs the activity that
 * createPopupMessage sets.
 */
package com.sydabex.activities.components;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydabex.DialogFragmentBase;
import com.sydabex.FragmentActivityBase;
import com.sydabex.R;
import com.sydabex.common.util.ANWDebug;

/**
 * A popup of the app: a title, a message (plain or HTML), an optional animated image, an OK
 * button and an optional Cancel button. It shows itself on the activity that created it.
 * OK and Cancel run their action, close the popup, then run the callback; so does closing it
 * with the back key (with no action). hide() closes it without running anything.
 * The texts live in the arguments, so a popup restored with its activity shows them again; the
 * actions do not survive that.
 */
public class AppMessageDialogFragment extends DialogFragmentBase {

    private static final String TAG = AppMessageDialogFragment.class.getSimpleName();
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_SHOW_CANCEL = "showCancelButton";
    private static final String ARG_HTML = "messageContainsHtml";
    private static final String ARG_OK_TEXT = "okButtonText";
    private static final String ARG_CANCEL_TEXT = "cancelButtonText";
    private static final String ARG_ANIMATED_IMAGE = "animatedGif";
    private static final String ARG_TRANSPARENT = "transparentBackground";

    private Runnable mOkClicked;
    private Runnable mCancelClicked;
    private Runnable mCallback;

    /**
     * A popup with only the OK button.
     */
    public static AppMessageDialogFragment createPopupMessage(FragmentActivityBase activity, String title, String message) {
        return createPopupMessage(activity, title, message, false);
    }

    public static AppMessageDialogFragment createPopupMessage(FragmentActivityBase activity, String title, String message,
                                                              boolean showCancelButton) {
        AppMessageDialogFragment dialog = new AppMessageDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARG_TITLE, title);
        arguments.putString(ARG_MESSAGE, message);
        arguments.putBoolean(ARG_SHOW_CANCEL, showCancelButton);
        // Transparent is the default, so onStart clears the dim flag unless
        // setTransparentBackground(false) is called.
        arguments.putBoolean(ARG_TRANSPARENT, true);
        dialog.setArguments(arguments);
        // Without the activity, show() returns without showing anything.
        dialog.setFragmentActivityBase(activity);
        return dialog;
    }

    public void setMessageContainsHtml(boolean containsHtml) {
        getArguments().putBoolean(ARG_HTML, containsHtml);
    }

    public void setOkButtonText(String text) {
        getArguments().putString(ARG_OK_TEXT, text);
    }

    public void setCancelButtonText(String text) {
        getArguments().putString(ARG_CANCEL_TEXT, text);
    }

    /** An animated drawable shown above the message, started with the popup. */
    public void setAnimatedGif(int drawableRes) {
        getArguments().putInt(ARG_ANIMATED_IMAGE, drawableRes);
    }

    /** With a transparent background the screen behind the popup is not dimmed. */
    public void setTransparentBackground(boolean transparent) {
        getArguments().putBoolean(ARG_TRANSPARENT, transparent);
    }

    public void setOkClicked(Runnable okClicked) {
        mOkClicked = okClicked;
    }

    public void setCancelClicked(Runnable cancelClicked) {
        mCancelClicked = cancelClicked;
    }

    /** Runs once the user has closed the popup, whichever way. */
    public void setCallback(Runnable callback) {
        mCallback = callback;
    }

    public void show() {
        FragmentActivityBase activity = getFragmentActivityBase();
        // A finishing activity or a popup already added makes this a no-op, so a second call to
        // show() does not add a second popup.
        if (activity == null || activity.isFinishing() || isAdded()) return;
        // Any exception is logged and the popup simply stays hidden. This includes the one a
        // fragment transaction throws after the activity has saved its state.
        try {
            show(activity.getSupportFragmentManager(), TAG);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    public void hide() {
        // The manager is null until the popup is added, so hiding a popup that was never shown
        // does nothing. Dismissing runs DialogFragmentBase.onDismiss, which drops the popup from
        // the activity's tracking. The state-loss form lets it close even after the activity has
        // saved its state.
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog window gets no title bar, because the layout has its own title view.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        View view = inflater.inflate(R.layout.app_message_dialog, container, false);

        TextView title = view.findViewById(R.id.app_message_title);
        String titleText = arguments.getString(ARG_TITLE);
        title.setText(titleText);
        // A null or empty title removes the title view from the layout.
        title.setVisibility(titleText == null || titleText.isEmpty() ? View.GONE : View.VISIBLE);

        TextView message = view.findViewById(R.id.app_message_text);
        // A missing message reads as an empty string, so Html.fromHtml never gets null.
        String messageText = arguments.getString(ARG_MESSAGE, "");
        if (arguments.getBoolean(ARG_HTML)) {
            message.setText(Html.fromHtml(messageText));
            // The link movement method makes the links in the HTML respond to taps.
            message.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            message.setText(messageText);
        }

        ImageView image = view.findViewById(R.id.app_message_image);
        // getInt gives 0 when no image was set, and 0 is never a valid resource id, so the image
        // keeps the visibility from the layout.
        int imageRes = arguments.getInt(ARG_ANIMATED_IMAGE);
        if (imageRes != 0) {
            image.setImageResource(imageRes);
            image.setVisibility(View.VISIBLE);
            // Only animated drawables are started; a still image is just shown.
            if (image.getDrawable() instanceof Animatable) {
                ((Animatable) image.getDrawable()).start();
            }
        }

        Button ok = view.findViewById(R.id.app_message_ok);
        String okText = arguments.getString(ARG_OK_TEXT);
        // With no text set, the button keeps the label from the layout.
        if (okText != null) ok.setText(okText);
        // The lambda reads mOkClicked only when the button is tapped, so setOkClicked may still be
        // called after the view is built.
        ok.setOnClickListener(v -> close(mOkClicked));

        Button cancel = view.findViewById(R.id.app_message_cancel);
        String cancelText = arguments.getString(ARG_CANCEL_TEXT);
        if (cancelText != null) cancel.setText(cancelText);
        // Cancel appears only when createPopupMessage was asked for it.
        cancel.setVisibility(arguments.getBoolean(ARG_SHOW_CANCEL) ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(v -> close(mCancelClicked));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is not shown as a dialog; the window steps are then
        // skipped.
        Window window = dialog != null ? dialog.getWindow() : null;
        if (window == null) return;
        // The layout draws its own panel.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (getArguments().getBoolean(ARG_TRANSPARENT)) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling with the back key runs only the callback, never either button action. The
        // dismissal that follows still reaches DialogFragmentBase.onDismiss.
        super.onCancel(dialog);
        if (mCallback != null) mCallback.run();
    }

    /**
     * The action runs while the popup is still on screen, then the popup closes, then the callback
     * runs. If hide() finds no fragment manager, the callback still runs.
     */
    private void close(Runnable action) {
        if (action != null) action.run();
        hide();
        if (mCallback != null) mCallback.run();
    }
}
