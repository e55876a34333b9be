/*
 * Declares the settings screen's view and presenter pair. The presenter hands itself to a view
 * through setView, and the view keeps it and later passes it the preference rows to fill.
 */
package com.sydabex.settings;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.preference.Preference;

import com.sydabex.common.BasePresenter;
import com.sydabex.common.BaseView;

public interface SettingsContract {

    interface Presenter extends BasePresenter {

        void setView( @NonNull View view );

        void setDisplayValues(Context context, Preference appVersionPreference, String appVersion, Preference webFrontendUrlPref,
                              Preference mwpUrlPref, Preference switchEnvironmentPref, Preference showVideoStatsPref);

    }

    interface View extends BaseView<Presenter> {

        void setPresenter(@NonNull Presenter presenter);

    }
}
