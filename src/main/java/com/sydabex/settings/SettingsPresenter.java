/*
 * Fills the settings rows from stored values and writes user edits back through
 * SharedPreferencesController. setDisplayValues must run first: it keeps the context and the typed
 * rows, sets the version title, loads both URLs and the video-stats flag, and only then registers
 * this object as the change listener on each row. onPreferenceChange then dispatches on the
 * preference key, and an environment choice overwrites both URLs at once. One shared instance is
 * created lazily through a holder class.
 */
package com.sydabex.settings;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.text.TextUtils;

import com.sydabex.common.controllers.SharedPreferencesController;

public class SettingsPresenter implements SettingsContract.Presenter, Preference.OnPreferenceChangeListener {

    private final String TAG = SettingsPresenter.class.getSimpleName();

    private final String FRONTEND_URL_PROD = "web-prod.example";
    private final String FRONTEND_URL_SQA = "web-test.example";
    private final String FRONTEND_URL_PI_EU = "web-stage-one.example";
    private final String FRONTEND_URL_PI_US = "web-stage-two.example";
    private final String FRONTEND_URL_ALPHABETA = "web-preview.example";
    private final String MWP_URL_PROD = "gateway-prod.example";
    private final String MWP_URL_SQA = "gateway-test.example";
    private final String MWP_URL_PI_1 = "gateway-stage-one.example";
    private final String MWP_URL_PI_2 = "gateway-stage-two.example";
    private final String MWP_URL_ALPHABETA = "gateway-preview.example";
    /**
     * Set by setDisplayValues and used by the change handler for every store read and write.
     */
    private Context context;

    private EditTextPreference webFrontendUrlPref;
    private EditTextPreference mwpUrlPref;
    private Preference switchEnvironmentPref;
    private CheckBoxPreference showVideoStatsPref;

    /**
     * Public, so instances besides the shared one can also be created.
     */
    public SettingsPresenter() {}

    /**
     * The holder class is initialized on the first call, and JVM class initialization builds the
     * instance exactly once.
     */
    public static SettingsPresenter getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Override
    public void setView(@NonNull SettingsContract.View view) {
        // Handing itself to the view is what lets SettingsFragment call setDisplayValues later.
        view.setPresenter(this);
    }

    @Override
    public void start() {}

    @Override
    public void setDisplayValues(Context context, Preference appVersionPreference, String appVersion, Preference webFrontendUrlPreference,
                                 Preference mwpUrlPreference, Preference switchEnvironmentPreference, Preference showVideoStatsPreference) {
        this.context = context;
        // These casts throw ClassCastException if the layout declares other preference types for
        // these keys.
        webFrontendUrlPref = (EditTextPreference) webFrontendUrlPreference;
        mwpUrlPref = (EditTextPreference) mwpUrlPreference;
        switchEnvironmentPref = switchEnvironmentPreference;
        showVideoStatsPref = (CheckBoxPreference) showVideoStatsPreference;
        // Null and empty both produce the unknown title.
        if (TextUtils.isEmpty(appVersion)) {
            appVersionPreference.setTitle("App version unknown");
        } else {
            appVersionPreference.setTitle("App version " + appVersion);
        }
        SharedPreferencesController sharedPreferences = SharedPreferencesController.getInstance();
        setTextValueForEditPref(webFrontendUrlPref, sharedPreferences.getServerUrl(this.context));
        setTextValueForEditPref(mwpUrlPref, sharedPreferences.getMWPServerUrl(this.context));
        showVideoStatsPref.setChecked(sharedPreferences.getShowVideoStatsChecked(this.context));

        // Listeners are attached last, after context and the fields are assigned, so change events
        // raised through these rows find them set.
        webFrontendUrlPref.setOnPreferenceChangeListener(this);
        mwpUrlPref.setOnPreferenceChangeListener(this);
        switchEnvironmentPref.setOnPreferenceChangeListener(this);
        showVideoStatsPref.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        SharedPreferencesController sharedPreferences = SharedPreferencesController.getInstance();
        String newValueString = newValue.toString();
        // Returning true lets the preference library also persist the new value; false, for
        // unknown keys, rejects the change.
        switch (preference.getKey()) {
            case "webFrontendUrl":
                sharedPreferences.setServerUrl(context, newValueString);
                setTextValueForEditPref(webFrontendUrlPref, newValueString);
                break;
            case "mwpUrl":
                sharedPreferences.setMWPServerUrl(context, newValueString);
                setTextValueForEditPref(mwpUrlPref, newValueString);
                break;
            case "switchEnvironmentList":
                // Starts as the production pair, so any list value not named below selects
                // production. For example, "PI (EU)" picks the stage-one frontend and gateway.
                String frontendUrl = FRONTEND_URL_PROD, mwpUrl = MWP_URL_PROD;
                switch (newValueString) {
                    case "SQA":
                        frontendUrl = FRONTEND_URL_SQA;
                        mwpUrl = MWP_URL_SQA;
                        break;
                    case "PI (EU)":
                        frontendUrl = FRONTEND_URL_PI_EU;
                        mwpUrl = MWP_URL_PI_1;
                        break;
                    case "PI (US)":
                        frontendUrl = FRONTEND_URL_PI_US;
                        mwpUrl = MWP_URL_PI_2;
                        break;
                    case "AlphaBeta":
                        frontendUrl = FRONTEND_URL_ALPHABETA;
                        mwpUrl = MWP_URL_ALPHABETA;
                        break;
                }
                // Both URLs are stored and also mirrored into their text rows, so the open screen
                // matches the store at once.
                sharedPreferences.setServerUrl(context, frontendUrl);
                setTextValueForEditPref(webFrontendUrlPref, frontendUrl);
                sharedPreferences.setMWPServerUrl(context, mwpUrl);
                setTextValueForEditPref(mwpUrlPref, mwpUrl);
                break;
            case "showVideoStats":
                // Flips the stored flag instead of reading newValue. For example, a stored false
                // becomes true, and the checkbox is set to match.
                boolean prevValue = sharedPreferences.getShowVideoStatsChecked(context);
                sharedPreferences.setShowVideoStatsChecked(context, !prevValue);
                showVideoStatsPref.setChecked(!prevValue);
                break;
            default: return false;
        }
        return true;
    }

    /**
     * Sets the default, summary and text together, so the row both edits the URL and shows it as
     * its summary.
     */
    private void setTextValueForEditPref(EditTextPreference pref, String value) {
        pref.setDefaultValue(value);
        pref.setSummary(value);
        pref.setText(value);
    }

    private static class LazyHolder {
        static final SettingsPresenter INSTANCE = new SettingsPresenter();
    }
}
