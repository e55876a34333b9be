/*
 * Settings screen that inflates the preference layout, reads the installed version name and passes
 * it, with five preference rows looked up by key, to its presenter. The presenter arrives through
 * setPresenter, so it must be set before onCreatePreferences runs; otherwise the rows keep their
 * layout defaults.
 */
package com.sydabex.settings;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.sydabex.R;

public class SettingsFragment extends PreferenceFragmentCompat implements SettingsContract.View {
    private final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Stays empty if the package lookup fails, and the presenter then shows the version as
     * unknown.
     */
    private String appVersion = "";

    public SettingsFragment() {
    }

    public static SettingsFragment newInstance() {return new SettingsFragment();}

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // Loading preferences xml file
        addPreferencesFromResource(R.xml.pref_main);

        // Without an attached activity there is no package manager or application context, so
        // nothing is filled.
        if (getActivity() == null) return;
        try {
            appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // These keys must match the cases in the presenter's change handler, or edits to those
        // rows are rejected.
        if(mPresenter != null){
            mPresenter.setDisplayValues(getActivity().getApplicationContext(),
                    getPreferenceScreen().findPreference("appVersion"), appVersion,
                    getPreferenceScreen().findPreference("webFrontendUrl"),
                    getPreferenceScreen().findPreference("mwpUrl"),
                    getPreferenceScreen().findPreference("switchEnvironmentList"),
                    getPreferenceScreen().findPreference("showVideoStats"));
        }
    }

    /**
     * | -------------------display_presenter_separator----------------------|
     */
    private SettingsContract.Presenter mPresenter;

    @Override
    public void setPresenter(@NonNull SettingsContract.Presenter presenter) {
        mPresenter = presenter;
    }
}
