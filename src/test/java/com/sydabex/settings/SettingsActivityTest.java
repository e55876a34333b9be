/*
 * Opens SettingsActivity with Robolectric after storing both server URLs, and takes its first
 * fragment as the preference screen. Tests find preferences by key and act through clicks and
 * dialogs. After each action they idle the main looper, so posted work and stored changes are done
 * before the checks. After each test the store is cleared.
 */
package com.sydabex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.EditText;
import android.widget.ListView;

import com.sydabex.common.controllers.SharedPreferencesController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings screen as the login menu opens it: what it shows, and what its changes store.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The tag under which the preference fragment adds its edit and list dialogs; openDialog finds
     * the dialog by it.
     */
    private static final String DIALOG_TAG = "android.support.v14.preference.PreferenceFragment.DIALOG";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferencesController preferences = SharedPreferencesController.getInstance();
    private SettingsActivity activity;
    private PreferenceFragmentCompat fragment;

    @Before
    public void storeUrlsAndOpenTheScreen() {
        // Both URLs are stored before the screen is built, so it reads them when it is created.
        preferences.setServerUrl(context, "conference.test");
        preferences.setMWPServerUrl(context, "management.test");
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Takes the preference fragment to be the first fragment the activity holds.
        fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().getFragments().get(0);
    }

    /** The preference store keeps its values across tests; the next test starts from defaults. */
    @After
    public void clearStoredValues() {
        preferences.clearSharedPreference(context);
    }

    @Test
    public void showsTheAppVersionAndTheStoredUrls() {
        assertEquals("App version 3.11.0.20190304", fragment.findPreference("appVersion").getTitle().toString());
        assertEquals("conference.test", ((EditTextPreference) fragment.findPreference("webFrontendUrl")).getText());
        // The stored management URL is shown as the preference's summary.
        assertEquals("management.test", fragment.findPreference("mwpUrl").getSummary().toString());
    }

    @Test
    public void editingTheServerUrlStoresIt() {
        AlertDialog dialog = openDialog("webFrontendUrl");
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("localhost");
        // The positive button stores the text; idling lets the change go through before the
        // checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("localhost", preferences.getServerUrl(context));
        // The summary follows the new value, not only the store.
        assertEquals("localhost", fragment.findPreference("webFrontendUrl").getSummary().toString());
    }

    @Test
    public void choosingAnEnvironmentSetsBothUrls() {
        ListView choices = openDialog("switchEnvironmentList").getListView();
        // Item positions follow the inline names: 1 is SQA and 0 is Production. Each choice sets
        // both URLs.
        choices.performItemClick(choices, 1, 1); // SQA
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("web-test.example", preferences.getServerUrl(context));
        assertEquals("gateway-test.example", preferences.getMWPServerUrl(context));

        // A fresh dialog is opened for the second choice, and its list is fetched again.
        choices = openDialog("switchEnvironmentList").getListView();
        choices.performItemClick(choices, 0, 0); // Production
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("web-prod.example", preferences.getServerUrl(context));
        // This checks the preference's own text, to show the screen was updated as well as the
        // store.
        assertEquals("gateway-prod.example", ((EditTextPreference) fragment.findPreference("mwpUrl")).getText());
    }

    @Test
    public void theVideoStatsBoxTogglesItsStoredValue() {
        CheckBoxPreference box = (CheckBoxPreference) fragment.findPreference("showVideoStats");
        // The starting value is read from the store instead of assumed, so the test holds for
        // either default.
        boolean before = preferences.getShowVideoStatsChecked(context);
        assertEquals(before, box.isChecked());

        click(box);
        // Each click flips the stored value and the box together; two clicks bring both back to
        // the start.
        assertNotEquals(before, preferences.getShowVideoStatsChecked(context));
        assertEquals(!before, box.isChecked());
        click(box);
        assertEquals(before, preferences.getShowVideoStatsChecked(context));
    }

    private AlertDialog openDialog(String key) {
        // The dialog fragment is looked up after the click has been idled; if no dialog was shown,
        // the lookup gives null and the next step fails.
        click(fragment.findPreference(key));
        DialogFragment dialogFragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        return (AlertDialog) dialogFragment.getDialog();
    }

    private void click(Preference preference) {
        // Idling runs what the click posted, such as showing a dialog or writing the value.
        preference.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
