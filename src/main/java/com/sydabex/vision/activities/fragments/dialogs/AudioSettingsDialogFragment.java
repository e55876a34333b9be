package com.sydabex.vision.activities.fragments.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.sydabex.common.controllers.Constants;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.DialogFragmentBase;

/**
 * Chooses how the audio joins the conference: through the app (VoIP), by the server calling my
 * phone (dial-out), by my dialing in, or by the phone call I am already in. The choice is the
 * audio mode of the settings; the lobby reads it when the dialog closes.
 */
public class AudioSettingsDialogFragment extends DialogFragmentBase {

    private static final int[] BUTTONS = {R.id.vision_audio_settings_voip, R.id.vision_audio_settings_dialout,
            R.id.vision_audio_settings_dialin, R.id.vision_audio_settings_alreadyconnected};
    private static final Constants.AudioMode[] MODES = {Constants.AudioMode.VOIP, Constants.AudioMode.DIALOUT,
            Constants.AudioMode.DIALIN, Constants.AudioMode.ALREADYCONNECTED};

    @Override
    public int getViewResId() {
        return R.layout.vision_dialog_audio_settings;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (int i = 0; i < BUTTONS.length; i++) {
            final Constants.AudioMode mode = MODES[i];
            View button = view.findViewById(BUTTONS[i]);
            button.setSelected(mode == SettingsController.getInstance().settings.audioMode);
            button.setOnClickListener(v -> {
                SettingsController.getInstance().settings.audioMode = mode;
                dismissAllowingStateLoss();
            });
        }
        view.findViewById(R.id.vision_audio_settings_close).setOnClickListener(v -> dismissAllowingStateLoss());
    }
}
