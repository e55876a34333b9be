/*
 * Leave dialog with three choices: leave, end for everyone, or cancel. The end-for-all button is
 * shown only when a conference exists and the current web user is a moderator. Each action
 * dismisses the dialog first and then calls VisionConnectionController; ending for all calls
 * disconnectAll before this client's own disconnect(false).
 */
package com.sydabex.vision.activities.fragments.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.sydabex.vision.R;
import com.sydabex.vision.activities.DialogFragmentBase;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionConnectionController;
import com.sydabex.vision.models.VisionUser;

/**
 * Asks how to leave the conference: leave it alone, or (a moderator) end it for everybody.
 */
public class ExitConferenceDialogFragment extends DialogFragmentBase {

    @Override
    public int getViewResId() {
        return R.layout.vision_dialog_exit_conference;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getMyWebUser is only asked when a conference exists. A null user hides the end-for-all
        // button, as a non-moderator does.
        VisionUser me = VisionConferenceController.getInstance().getConference() != null
                ? VisionConferenceController.getInstance().getMyWebUser() : null;
        View endForAll = view.findViewById(R.id.vision_exit_conference_end);
        endForAll.setVisibility(me != null && me.isModerator() ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.vision_exit_conference_leave).setOnClickListener(v -> {
            dismissAllowingStateLoss();
            VisionConnectionController.getInstance().disconnect(false);
        });
        // disconnectAll runs while this client is still connected, because its own disconnect
        // comes after it.
        endForAll.setOnClickListener(v -> {
            dismissAllowingStateLoss();
            VisionConnectionController.getInstance().disconnectAll();
            VisionConnectionController.getInstance().disconnect(false);
        });
        view.findViewById(R.id.vision_exit_conference_cancel).setOnClickListener(v -> dismissAllowingStateLoss());
    }
}
