/*
 * Shows the conference's pairing code, formatted by Utils.formatPairingCode and followed by " #",
 * with a done button and a close button. Done dismisses the dialog and then calls
 * VisionDialController.pairingDone; close only dismisses. The conference is read when the view is
 * built, so one must exist by then.
 */
package com.sydabex.vision.activities.fragments.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.sydabex.common.tools.Utils;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.DialogFragmentBase;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionDialController;

/**
 * For a phone already in the conference: shows the pairing code to type on it. Once typed, the
 * video part can join.
 */
public class PairingCodeDialogFragment extends DialogFragmentBase {

    @Override
    public int getViewResId() {
        return R.layout.vision_dialog_pairing_code;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.vision_pairing_code_value)).setText(
                Utils.formatPairingCode(VisionConferenceController.getInstance().getConference().getPairingCode()) + " #");
        view.findViewById(R.id.vision_pairing_code_done).setOnClickListener(v -> {
            dismissAllowingStateLoss();
            VisionDialController.getInstance().pairingDone();
        });
        view.findViewById(R.id.vision_pairing_code_close).setOnClickListener(v -> dismissAllowingStateLoss());
    }
}
