package com.sydabex.vision.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.sydabex.vision.R;
import com.sydabex.vision.activities.DialogFragmentBase;
import com.sydabex.vision.controllers.VisionPopupController;

/**
 * Shown while the connection switches to or from the low consumption mode; the conference
 * screen closes it when the switch is done. Its button gives up and leaves the conference.
 */
public class WaitLowConsumptionModeDialogFragment extends DialogFragmentBase {

    public static WaitLowConsumptionModeDialogFragment newInstance() {
        WaitLowConsumptionModeDialogFragment dialog = new WaitLowConsumptionModeDialogFragment();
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
        ConnectionLostDialogFragment.showWaiting(view, R.string.vision_popup_wait_low_consumption_title,
                R.string.vision_popup_wait_low_consumption_message);
        view.findViewById(R.id.vision_wait_dialog_button).setOnClickListener(v -> {
            VisionPopupController.getInstance().onPopupButtonClicked(VisionPopupController.MessageType.MESSAGETYPE_WAIT_LOW_CONSUMPTION, null, R.id.messageOkButton);
            dismissAllowingStateLoss();
        });
    }
}
