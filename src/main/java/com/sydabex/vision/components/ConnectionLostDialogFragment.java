/*
 * Non-cancelable waiting dialog for a lost connection, built on the shared vision_wait_dialog
 * layout. showWaiting fills the title and message and starts the spinner image;
 * WaitLowConsumptionModeDialogFragment uses the same helper. Its one button reports
 * MESSAGETYPE_CONNECTION_LOST with the message popup's OK id to VisionPopupController, then
 * dismisses.
 */
package com.sydabex.vision.components;

import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydabex.vision.R;
import com.sydabex.vision.activities.DialogFragmentBase;
import com.sydabex.vision.controllers.VisionPopupController;

/**
 * Shown while the connection is lost and being restored. Its button gives up: it answers the
 * connection-lost popup, whose screen then leaves the conference.
 */
public class ConnectionLostDialogFragment extends DialogFragmentBase {

    public static ConnectionLostDialogFragment newInstance() {
        ConnectionLostDialogFragment dialog = new ConnectionLostDialogFragment();
        // Back presses and outside taps cannot close it; only the button or code can.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public int getViewResId() {
        return R.layout.vision_wait_dialog;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showWaiting(view, R.string.vision_popup_connection_lost_title, R.string.vision_popup_connection_lost_message);
        Button leave = view.findViewById(R.id.vision_wait_dialog_button);
        leave.setOnClickListener(v -> {
            // The id passed is the OK button of MessageDialogFragment's layout, so the controller
            // gets the same button id as it would from that popup's OK.
            VisionPopupController.getInstance().onPopupButtonClicked(VisionPopupController.MessageType.MESSAGETYPE_CONNECTION_LOST, null, R.id.messageOkButton);
            dismissAllowingStateLoss();
        });
    }

    /**
     * Fills the waiting layout that this dialog shares with WaitLowConsumptionModeDialogFragment.
     */
    static void showWaiting(View view, int titleRes, int messageRes) {
        ((TextView) view.findViewById(R.id.vision_wait_dialog_title)).setText(titleRes);
        ((TextView) view.findViewById(R.id.vision_wait_dialog_message)).setText(messageRes);
        ImageView spinner = view.findViewById(R.id.vision_wait_dialog_image);
        // Only an animated drawable is started; a still image is left as it is.
        if (spinner.getDrawable() instanceof Animatable) {
            ((Animatable) spinner.getDrawable()).start();
        }
    }
}
