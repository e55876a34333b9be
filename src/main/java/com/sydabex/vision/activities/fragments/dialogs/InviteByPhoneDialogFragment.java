/*
 * Dialog for inviting someone to the current conference by phone, with a country spinner, number
 * and name fields, a moderator checkbox and an address-book picker. onViewCreated chooses a
 * starting country (styled attribute, then saved called country, then the conference's own code),
 * fills the spinner and wires the buttons. Selecting a country updates
 * mInviteByPhoneCountrySelected and the prefix label; that cached country is later used to strip
 * the prefix from picked contacts and is passed to VisionDialController when the invite button is
 * pressed. Picking a contact comes back through onActivityResult, which fills the number and name
 * fields.
 */
package com.sydabex.vision.activities.fragments.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydabex.common.adapters.CountryListAdapter;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.models.Countries.CountryCodes;
import com.sydabex.common.models.Countries.CountryObject;
import com.sydabex.common.tools.ListenerHelper;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.DialogFragmentBase;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionDialController;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;

public class InviteByPhoneDialogFragment extends DialogFragmentBase implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private static final String TAG = InviteByPhoneDialogFragment.class.getSimpleName();
    /**
     * Request code tying the contact picker started in onClick to its result in onActivityResult.
     */
    private static final int REQUEST_ID_CONTACT_PICKER = 1001;

    /**
     * Set only in onItemSelected, so it stays null until the spinner reports a selection.
     */
    private CountryObject mInviteByPhoneCountrySelected;

    public static InviteByPhoneDialogFragment newInstance() {
        return new InviteByPhoneDialogFragment();
    }

    @Override
    public int getViewResId() {
        return R.layout.vision_invite_by_phone_panel;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            // Any exception in this setup is caught and logged, so a failure leaves the dialog
            // open with only part of its wiring done.
            TypedArray typedArray = getActivity().obtainStyledAttributes(null, R.styleable.dialOutAttribute);
            String keyCountry = (typedArray.getString(R.styleable.dialOutAttribute_country) != null) ? typedArray.getString(R.styleable.dialOutAttribute_country) : SharedPreferencesController.getInstance().getCalledCountryCode(getContext());
            String conferenceCountry;
            // Example: no styled attribute and an empty saved code fall back to the conference's
            // country code.
            conferenceCountry = Utils.isEmpty(keyCountry) ? VisionConferenceController.getInstance().getConference().getCountryCode() : keyCountry;
            ListenerHelper.setOnSpinnerListener(this, getView(), R.id.vision_component_dial_out_country);
            // The spinner listener is attached before the adapter is set, so the selection made in
            // initCountries reaches onItemSelected and sets the prefix label.
            initCountries(conferenceCountry);
            ListenerHelper.setOnClickListener(this, view, R.id.vision_invite_by_phone_close_button);
            ListenerHelper.setOnClickListener(this, view, R.id.vision_phone_number_invite_button);
            ListenerHelper.setOnClickListener(this, view, R.id.vision_phonenumber_addressbook_button);
            typedArray.recycle();
        } catch (Exception e) {
           ANWDebug.log(TAG, e);
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        // Cancelled or failed picks are ignored and the fields keep their contents.
        if (resCode != Activity.RESULT_OK) {
            return;
        }
        switch (reqCode) {
            case (REQUEST_ID_CONTACT_PICKER):
                Uri contactData = data.getData();
                if (contactData == null) {
                    ANWDebug.log(TAG, "Error: contact data should not be null!");
                    return;
                }
                Cursor c = getActivity().getContentResolver().query(contactData, new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
                if (c == null) {
                    return;
                }
                int nameColumn = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                int phoneColumn = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String contactName = "";
                String contactNumber = "";
                // Only the first row is read; if there is none, both fields are later set to empty
                // strings.
                if (c.moveToFirst()) {
                    contactName = c.getString(nameColumn);
                    contactNumber = c.getString(phoneColumn).replace(" ", "");
                    ANWDebug.log(TAG, String.format("GET CONTACT FROM ADDRESS BOOK: %1$s,  %2$s", contactName, contactNumber));
                }
                c.close();
                // Example: prefix "+44" and a picked "+44 1234" become "+441234" after spaces are
                // removed, then "1234" after the prefix is cut, since the prefix is shown
                // separately.
                if (mInviteByPhoneCountrySelected != null && !TextUtils.isEmpty(contactNumber)) {
                    String countryPrefix = mInviteByPhoneCountrySelected.getCountryPrefix();
                    if (contactNumber.startsWith(countryPrefix)) {
                        contactNumber = contactNumber.substring(countryPrefix.length());
                    }
                }
                if (getView() != null) {
                    ((EditText) getView().findViewById(R.id.vision_component_dial_out_phone)).setText(contactNumber);
                    ((EditText) getView().findViewById(R.id.vision_phonenumber_name_edittext)).setText(contactName);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        try {
            int viewId  = view.getId();
            if (viewId == R.id.vision_invite_by_phone_close_button) {
                dismiss();
            } else if (viewId  == R.id.vision_phone_number_invite_button) {
                // The attempt reads the fields before dismiss, and the in-progress event is raised
                // even when the attempt was skipped for a locked conference.
                inviteByPhoneAttempt();
                dismiss();
                MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.DIAL_INVITE_IN_PROGRESS, new Bundle());
            } else if (viewId == R.id.vision_phonenumber_addressbook_button) {
                // Picking from the phone data URI returns a row that carries both display name and
                // number, which is what onActivityResult queries.
                Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                contactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(contactIntent, REQUEST_ID_CONTACT_PICKER);
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    private void inviteByPhoneAttempt() {
        // Nothing is dialed when the conference is locked or the view is gone; the country passed
        // on may still be null if no selection was ever reported.
        if (!VisionConferenceController.getInstance().getConference().isLockState() && getView() != null) {
            String number = ((EditText) getView().findViewById(R.id.vision_component_dial_out_phone)).getText().toString();
            String name = ((EditText) getView().findViewById(R.id.vision_phonenumber_name_edittext)).getText().toString();
            boolean asModerator = ((CheckBox) getView().findViewById(R.id.vision_phone_number_to_invite_moderator_checkbox)).isChecked();
            VisionDialController.getInstance().callAttendee(mInviteByPhoneCountrySelected, number, name, asModerator);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Cached for later use because onActivityResult and inviteByPhoneAttempt read the field
        // instead of the spinner.
        mInviteByPhoneCountrySelected = getCountrySelected();
        if (getView() != null) {
            ((TextView) getView().findViewById(R.id.vision_component_dial_out_phone_extension)).setText(mInviteByPhoneCountrySelected.getCountryPrefix());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        String selected = getCountrySelected().getCountryCode();
        ANWDebug.log(TAG, selected);
    }

    private void initCountries(String countryCode) {
        // The adapter must be on the spinner before setCountryByCode, which reads the spinner's
        // adapter to search it.
        CountryListAdapter adapter = new CountryListAdapter(getContext(), CountryCodes.getListCountryCodes(), R.layout.vision_country_item_in_spinner);
        if (getView() != null) {
            ((Spinner) getView().findViewById(R.id.vision_component_dial_out_country)).setAdapter(adapter);
            setCountryByCode(countryCode);
        }
    }

    /**
     * Linear search by exact country code; the first match is selected, and no match, an empty
     * code or a missing view leaves the selection as it was.
     */
    public void setCountryByCode(String countryCode) {
        if (Utils.isEmpty(countryCode) || getView() == null) {
            return;
        }
        Spinner spinner =  ((Spinner) getView().findViewById(R.id.vision_component_dial_out_country));
        CountryListAdapter adapter = (CountryListAdapter) spinner.getAdapter();
        int i = 0;
        for (int n = adapter.getCount(); i < n; ++i) {
            CountryObject countryObject = adapter.getItem(i);
            if (countryObject.getCountryCode().equals(countryCode)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Returns null when the view is gone, and otherwise the spinner's current item.
     */
    public CountryObject getCountrySelected() {
        if (getView() != null) {
            return (CountryObject) ((Spinner) getView().findViewById(R.id.vision_component_dial_out_country)).getSelectedItem();
        }
        return null;
    }
}
