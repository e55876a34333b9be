/*
 * Fills its text from the current conference and settings, then asks the conference for the
 * dial-in numbers. These are shown at once when they are returned, and otherwise by a callback on
 * the UI thread. While the dialog is started it listens to the main service; of the dial events
 * only a finished pairing matters, and it closes the dialog.
 */
package com.sydabex.vision.activities.fragments.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.models.DDIPhoneNumber.DDIPhoneNumber;
import com.sydabex.common.models.Settings;
import com.sydabex.common.tools.Utils;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.DialogFragmentBase;
import com.sydabex.vision.adapters.DDIPhonesNumbersListAdapter;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.eventListeners.IDialListener;

import java.util.List;

/**
 * Shows the dial-in numbers of the conference, with the PIN and the pairing code to type after
 * them. Calling one of them from its row pairs the phone, and the dialog closes.
 */
public class DialInDialogFragment extends DialogFragmentBase implements IDialListener {

    @Override
    public int getViewResId() {
        return R.layout.vision_dialog_dial_in;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        VisionConference conference = VisionConferenceController.getInstance().getConference();
        Settings settings = SettingsController.getInstance().settings;
        // Prefers the PIN of the login answer; the settings' participant PIN is used when there is
        // no answer or its PinCode is empty.
        String pin = (settings.loginResponse != null && !Utils.isEmpty(settings.loginResponse.PinCode))
                ? settings.loginResponse.PinCode : settings.partPIN;
        ((TextView) view.findViewById(R.id.vision_dial_in_codes)).setText(getString(R.string.vision_dial_in_codes,
                Utils.formatPinCode(pin), Utils.formatPairingCode(conference.getPairingCode())));
        view.findViewById(R.id.vision_dial_in_close).setOnClickListener(v -> dismissAllowingStateLoss());

        // The numbers come from the MWP server the first time; the list fills when they arrive.
        List<DDIPhoneNumber> numbers = conference.getDDIPhoneNumberList(getContext(), new Utils.Callback() {
            @Override
            public void execute(Object result) {
                // The answer can come after the dialog left its activity; getActivity is then null
                // and nothing is shown.
                if (getActivity() != null) {
                    // The result is ignored: the list is read again from the conference, on the UI
                    // thread because the adapter touches views.
                    getActivity().runOnUiThread(() -> showNumbers(conference.getDDIPhoneNumberList(getContext())));
                }
            }

            @Override
            public void failed(Object result, Throwable e) {
                // Kept in a local so that the toast posted below still has a context if the
                // fragment detaches first.
                android.app.Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> Toast.makeText(activity, R.string.login_conf_connection_error, Toast.LENGTH_LONG).show());
                }
            }
        });
        // null means the numbers are not there yet; the callback shows them later.
        if (numbers != null) {
            showNumbers(numbers);
        }
    }

    private void showNumbers(List<DDIPhoneNumber> numbers) {
        // getView is null once the view is destroyed, so a late list is dropped.
        if (getView() != null && numbers != null) {
            ((ListView) getView().findViewById(R.id.vision_dial_in_numbers)).setAdapter(
                    new DDIPhonesNumbersListAdapter(getContext(), numbers, R.layout.vision_ddi_phone_number_item));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so service events reach the dialog only between
        // onStart and onStop.
        MainServiceController.getInstance().addServiceListener(this);
    }

    @Override
    public void onStop() {
        MainServiceController.getInstance().removeServiceListener(this);
        super.onStop();
    }

    @Override
    public void onDialPairingDone(Bundle data) {
        // Allows state loss, because the event can come after the activity has saved its state.
        dismissAllowingStateLoss();
    }

    /**
     * The other dial events need nothing here.
     */
    @Override public void onDialPairingDonePreCall(MainService service, Bundle data) { }
    @Override public void onDialOnCallMeInProgress(Bundle data) { }
    @Override public void onDialOnCallMeInProgressPreCall(MainService service, Bundle data) { }
    @Override public void onDialOnCallMeCancelled(Bundle data) { }
    @Override public void onDialOnCallMeCancelledPreCall(MainService service, Bundle data) { }
    @Override public void onDialOnCallMeSuccess(Bundle data) { }
    @Override public void onDialOnCallMeSuccessPreCall(MainService service, Bundle data) { }
}
