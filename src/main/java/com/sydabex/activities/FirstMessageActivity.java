/*
 * Shows the GDPR consent dialog until the user has agreed, then forwards the original intent
 * extras to DispatcherActivity and closes. Orientation stays locked while this screen is up and is
 * unlocked on each way out.
 */
package com.sydabex.activities;

import android.content.Intent;
import android.os.Bundle;

import com.sydabex.FragmentActivityBase;
import com.sydabex.R;
import com.sydabex.activities.components.AppMessageDialogFragment;
import com.sydabex.common.controllers.SharedPreferencesController;

public class FirstMessageActivity extends FragmentActivityBase {

    AppMessageDialogFragment mGDPRDialog = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lockOrientation();

        // Agreement is read from shared preferences, so once it has been stored, later launches go
        // straight to the dispatcher.
        if (!SharedPreferencesController.getInstance().getGDPRAgreement(this)){
            if (mGDPRDialog == null) {
                mGDPRDialog = AppMessageDialogFragment.createPopupMessage(this,
                        getString(R.string.common_gdpr_title),
                        getString(R.string.common_gdpr_message), true);

                mGDPRDialog.setMessageContainsHtml(true);
                mGDPRDialog.setOkButtonText(getString(R.string.common_gdpr_ok_button));
                mGDPRDialog.setCancelButtonText(getString(R.string.common_gdpr_cancel_button));
                final FirstMessageActivity activity = this;
                // OK records the agreement first, then continues to the dispatcher.
                mGDPRDialog.setOkClicked(()-> {
                    SharedPreferencesController.getInstance().setGDPRAgreement(activity,true);
                    activity.goBackToDispatcher();
                });
                // This callback only closes the screen and unlocks orientation; it stores nothing.
                mGDPRDialog.setCallback(()-> {
                    activity.finish();
                    activity.unlockOrientation();
                });
            }
            mGDPRDialog.show();
        } else {
            goBackToDispatcher();
        }
    }

    private void goBackToDispatcher() {
        Intent intent = new Intent(this, DispatcherActivity.class);
        // Extras are copied unchanged, so a "uri" extra reaches DispatcherActivity, which reads it
        // when the intent carries no data.
        Bundle parameter = getIntent().getExtras();
        if (parameter != null) {
            intent.putExtras(parameter);
        }
        startActivity(intent);
        finish();
        unlockOrientation();
    }
}
