/*
 * Static helper that gives a settings view its presenter by casting an untyped argument; an object
 * that is not a presenter fails with ClassCastException.
 */
package com.sydabex.settings;

import android.support.annotation.NonNull;

public final class SettingsContractViewDefaults {
    public static void setPresenterDefault(@NonNull SettingsContract.View view,
                                           @NonNull Object presenter){
        view.setPresenter((SettingsContract.Presenter) presenter);
    }
}
