/*
 * Builds the dial-out dialog: a country spinner backed by CountryListAdapter, a phone field, and
 * call and close buttons. onViewCreated preselects the country code saved from the last call, or
 * the conference's code when none is saved. It fills the number only on a fresh start. Choosing a
 * country, including the selection set here, reaches onItemSelected, which copies that country's
 * prefix into the extension label. The call button passes the selected country and the raw text to
 * VisionDialController.callMe, and closes the dialog only when that returns true.
 */
package com.sydabex.vision.activities.fragments.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydabex.common.adapters.CountryListAdapter;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.models.Countries.CountryCodes;
import com.sydabex.common.models.Countries.CountryObject;
import com.sydabex.common.tools.Utils;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.DialogFragmentBase;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionDialController;

/**
 * Has the server call my phone: I choose the country and type the number (the last one called
 * is filled in). An empty number is refused.
 */
public class DialOutDialogFragment extends DialogFragmentBase implements AdapterView.OnItemSelectedListener {

    @Override
    public int getViewResId() {
        return R.layout.vision_dialog_dial_out;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Spinner countries = view.findViewById(R.id.vision_component_dial_out_country);
        CountryListAdapter adapter = new CountryListAdapter(getContext(), CountryCodes.getListCountryCodes(), R.layout.vision_country_item_in_spinner);
        countries.setAdapter(adapter);
        countries.setOnItemSelectedListener(this);

        // The saved code wins. An empty one, as Utils.isEmpty judges it, falls back to the
        // conference's code, so a current conference must exist when nothing is saved.
        String countryCode = SharedPreferencesController.getInstance().getCalledCountryCode(getContext());
        if (Utils.isEmpty(countryCode)) {
            countryCode = VisionConferenceController.getInstance().getConference().getCountryCode();
        }
        // Linear search by exact country code. When nothing matches, the spinner keeps the
        // selection it already had.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getCountryCode().equals(countryCode)) {
                countries.setSelection(i);
                break;
            }
        }
        final EditText number = view.findViewById(R.id.vision_component_dial_out_phone);
        // Only on a fresh creation: after a restore the EditText keeps what the user typed, which
        // setText would overwrite.
        if (savedInstanceState == null) {
            number.setText(SharedPreferencesController.getInstance().getCalledNumber(getContext()));
        }

        view.findViewById(R.id.vision_dial_out_call).setOnClickListener(v -> {
            // callMe's boolean decides the outcome: true closes the dialog, and false is shown on
            // the field as the empty-number error.
            if (VisionDialController.getInstance().callMe((CountryObject) countries.getSelectedItem(), number.getText().toString())) {
                dismissAllowingStateLoss();
            } else {
                number.setError(getString(R.string.vision_dial_out_empty_number));
            }
        });
        view.findViewById(R.id.vision_dial_out_close).setOnClickListener(v -> dismissAllowingStateLoss());
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // getView() is null once the view is gone, so the prefix label is only updated while the
        // view exists.
        if (getView() != null) {
            CountryObject country = (CountryObject) parent.getItemAtPosition(position);
            ((TextView) getView().findViewById(R.id.vision_component_dial_out_phone_extension)).setText(country.getCountryPrefix());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }
}
