/*
 * Generic popup whose content (title, message, OK text, animated image, close flag, message type
 * and parameter) is kept in the arguments bundle. The setters therefore need the bundle that
 * newInstance creates, and onViewCreated reads everything back from it. A popup whose type is not
 * NULL calls popupOpened in onCreate and reports its button presses to VisionPopupController;
 * every popup calls popupClosed in onDestroy. OK and close both go through close, which reports,
 * dismisses and then runs the callback. A cancel runs the callback but reports nothing. show and
 * hide add and remove the fragment on the activity given to createPopupMessage.
 */
package com.sydabex.vision.components;

import android.content.DialogInterface;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.DialogFragmentBase;
import com.sydabex.vision.activities.FragmentActivityBase;
import com.sydabex.vision.controllers.VisionPopupController;

/**
 * A popup of the vision screens: a title, a message, an optional animated image, an OK button
 * and an optional close button. A popup of a global message type reports the button pressed to
 * VisionPopupController; any popup runs its callback once closed, whichever way.
 * The texts live in the arguments, so a popup restored with its activity shows them again.
 */
public class MessageDialogFragment extends DialogFragmentBase {

    /**
     * Also used as the fragment tag when show adds the popup.
     */
    private static final String TAG = MessageDialogFragment.class.getSimpleName();
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_SHOW_CLOSE = "showCloseButton";
    private static final String ARG_OK_TEXT = "okButtonText";
    private static final String ARG_ANIMATED_IMAGE = "animatedGif";
    private static final String ARG_MESSAGE_TYPE = "messageType";
    private static final String ARG_PARAMETER = "parameter";

    /**
     * Held only in this instance, unlike the texts, so a popup recreated by the system has no
     * callback.
     */
    private Runnable mCallback;

    /**
     * Creates the arguments bundle that every setter below writes into, so the setters need an
     * instance made here or through createPopupMessage.
     */
    public static MessageDialogFragment newInstance(String title, String description, boolean showCloseButton) {
        MessageDialogFragment dialog = new MessageDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARG_TITLE, title);
        arguments.putString(ARG_MESSAGE, description);
        arguments.putBoolean(ARG_SHOW_CLOSE, showCloseButton);
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * A popup to show later with show(), on the given screen.
     */
    public static MessageDialogFragment createPopupMessage(FragmentActivityBase activity, String title, String message) {
        MessageDialogFragment dialog = newInstance(title, message, false);
        // show() reads this activity back later; without it, show does nothing.
        dialog.setFragmentActivityBase(activity);
        return dialog;
    }

    public void setCallback(Runnable callback) {
        mCallback = callback;
    }

    public void setOkButtonText(String text) {
        getArguments().putString(ARG_OK_TEXT, text);
    }

    public void setMessageType(VisionPopupController.MessageType messageType) {
        // Stored as its int value and decoded again by getMessageType.
        getArguments().putInt(ARG_MESSAGE_TYPE, messageType.getValue());
    }

    public VisionPopupController.MessageType getMessageType() {
        // An unset type reads as 0 from the bundle, and getMessageTypeFromValue decides what that
        // maps to. onCreate and close compare the result with NULL.
        return VisionPopupController.MessageType.getMessageTypeFromValue(getArguments().getInt(ARG_MESSAGE_TYPE));
    }

    /** An animated drawable shown above the message, started with the popup. */
    public void setAnimatedGif(int drawableRes) {
        getArguments().putInt(ARG_ANIMATED_IMAGE, drawableRes);
    }

    public void setParameter(String parameter) {
        getArguments().putString(ARG_PARAMETER, parameter);
    }

    /**
     * Shows the popup on the screen given to createPopupMessage, from any thread.
     */
    public void show() {
        final FragmentActivityBase activity = getFragmentActivityBase();
        // When the activity is missing or finishing, the popup is dropped silently.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Fragment transactions must run on the main thread, so the add is posted there from
        // whatever thread called show.
        activity.runOnUiThread(() -> {
            try {
                // Skipped when the fragment is already added. commitAllowingStateLoss lets the add
                // go through even after the activity has saved its state.
                if (!isAdded()) {
                    activity.getSupportFragmentManager().beginTransaction().add(this, TAG).commitAllowingStateLoss();
                }
            } catch (Exception e) {
                // Any failure of the transaction is logged, and the popup is then not shown.
                ANWDebug.log(TAG, e);
            }
        });
    }

    /**
     * Closes the popup without running anything.
     */
    public void hide() {
        // getFragmentManager() is null when the dialog was never added, so hiding a popup that was
        // never shown does nothing.
        if (getFragmentManager() != null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public int getViewResId() {
        return R.layout.vision_message_dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only typed popups are registered with the controller; NULL-typed ones stay local.
        if (getMessageType() != VisionPopupController.MessageType.NULL) {
            VisionPopupController.getInstance().popupOpened(this);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();

        TextView title = view.findViewById(R.id.messageTitle);
        String titleText = arguments.getString(ARG_TITLE);
        title.setText(titleText);
        // A null or empty title hides the title view rather than leaving a blank line.
        title.setVisibility(titleText == null || titleText.isEmpty() ? View.GONE : View.VISIBLE);

        ((TextView) view.findViewById(R.id.messageText)).setText(arguments.getString(ARG_MESSAGE, ""));

        // 0 means no image was set, because getInt returns 0 for a missing key.
        int imageRes = arguments.getInt(ARG_ANIMATED_IMAGE);
        if (imageRes != 0) {
            ImageView image = view.findViewById(R.id.messageImage);
            image.setImageResource(imageRes);
            image.setVisibility(View.VISIBLE);
            if (image.getDrawable() instanceof Animatable) {
                ((Animatable) image.getDrawable()).start();
            }
        }

        Button ok = view.findViewById(R.id.messageOkButton);
        String okText = arguments.getString(ARG_OK_TEXT);
        // Without custom text, the button keeps the label from the layout.
        if (okText != null) {
            ok.setText(okText);
        }
        ok.setOnClickListener(v -> close(R.id.messageOkButton));

        View close = view.findViewById(R.id.messageCloseButton);
        // The close button gets its listener even when hidden; visibility alone decides whether it
        // can be pressed.
        close.setVisibility(arguments.getBoolean(ARG_SHOW_CLOSE) ? View.VISIBLE : View.GONE);
        close.setOnClickListener(v -> close(R.id.messageCloseButton));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel reports no button to VisionPopupController; only the callback runs.
        super.onCancel(dialog);
        if (mCallback != null) {
            mCallback.run();
        }
    }

    @Override
    public void onDestroy() {
        // Called for every popup, including NULL-typed ones that never called popupOpened.
        VisionPopupController.getInstance().popupClosed(this);
        super.onDestroy();
    }

    /**
     * Reports to the controller first, then dismisses, then runs the callback, so the callback
     * runs after the controller has heard of the press. For example, pressing close on a typed
     * popup reports messageCloseButton together with the stored parameter.
     */
    private void close(int buttonId) {
        VisionPopupController.MessageType messageType = getMessageType();
        if (messageType != VisionPopupController.MessageType.NULL) {
            VisionPopupController.getInstance().onPopupButtonClicked(messageType, getArguments().getString(ARG_PARAMETER), buttonId);
        }
        hide();
        if (mCallback != null) {
            mCallback.run();
        }
    }
}
