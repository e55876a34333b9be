package com.sydabex.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * The settings screen (opened from the login menu). It hosts a SettingsFragment, which the
 * SettingsPresenter fills with the stored values and whose changes it stores.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager brings the fragment back by itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, SettingsFragment.newInstance())
                    .commit();
        }
    }

    /**
     * Runs before the fragment's onCreate, so the presenter is set before onCreatePreferences,
     * for a new fragment as for a restored one.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof SettingsFragment) {
            SettingsPresenter.getInstance().setView((SettingsFragment) fragment);
        }
    }
}
