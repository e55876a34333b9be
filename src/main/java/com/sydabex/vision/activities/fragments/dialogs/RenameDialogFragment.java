/*
 * Rename dialog for one participant, identified by the user id given to newInstance. The id is set
 * as the dialog key and also stored in the arguments, and onCreate reads it back from there.
 * onViewCreated prefills the current name from VisionConferenceController. OK trims the input,
 * refuses an empty result, sends ACTION_RENAMEUSER to the server, sets the USERNAME property
 * locally, and dismisses.
 */
package com.sydabex.vision.activities.fragments.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.sydabex.vision.R;
import com.sydabex.vision.activities.DialogFragmentBase;
import com.sydabex.vision.controllers.UserController;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionServerCommandsController;
import com.sydabex.vision.models.VisionUser;

/**
 * Renames a participant (a moderator's control): the new name goes to the server and to the
 * participant's entry at once. The web user id of the participant is the dialog's key.
 */
public class RenameDialogFragment extends DialogFragmentBase {

    public static RenameDialogFragment newInstance(String userId) {
        RenameDialogFragment dialog = new RenameDialogFragment();
        dialog.setKey(userId);
        Bundle arguments = new Bundle();
        // onCreate reads the id back from these arguments, so a recreated dialog still knows which
        // participant it renames.
        arguments.putString("userId", userId);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public int getViewResId() {
        return R.layout.vision_dialog_rename;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mKey = getArguments().getString("userId");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final EditText name = view.findViewById(R.id.vision_rename_name);
        VisionUser user = VisionConferenceController.getInstance().getWebUserWithId(mKey);
        // Prefilled only on a fresh start, so a restored edit is not overwritten; a user who is no
        // longer found leaves the field empty. The cursor is then put at the end of the name.
        if (user != null && savedInstanceState == null) {
            name.setText(user.getUserName());
            name.setSelection(name.getText().length());
        }

        view.findViewById(R.id.vision_rename_ok).setOnClickListener(v -> {
            // Trimmed first, so a name made only of spaces counts as empty: "  " becomes "" and
            // shows the error instead of being sent.
            String newName = name.getText().toString().trim();
            if (TextUtils.isEmpty(newName)) {
                name.setError(getString(R.string.vision_rename_empty));
                return;
            }
            VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_RENAMEUSER, mKey, newName);
            UserController.getInstance().setProperty(UserController.UserProperty.USERNAME, mKey, newName);
            dismissAllowingStateLoss();
        });
        view.findViewById(R.id.vision_rename_cancel).setOnClickListener(v -> dismissAllowingStateLoss());
    }
}
