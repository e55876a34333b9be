/*
 * Declares the two sides of the login screen. The view passes the user's login input to the
 * presenter, and the presenter answers through the view by moving on, showing an error, reporting
 * a failed connection or dealing with permissions.
 */
package com.sydabex.login;

import android.content.Context;
import android.os.Bundle;

import com.sydabex.common.BasePresenter;
import com.sydabex.common.BaseView;

/**
 * Pairs the login screen with the presenter that logs in and checks the permissions the
 * conference needs.
 */
public interface LoginContract {

    interface Presenter extends BasePresenter {

        void registerToBusEvent();

        void loginAttempt(String confRef, String modPin, String partPin, String userName, boolean saveSettings,
                          boolean settingsToLogin, boolean moderator, boolean clickedOnLink);

        /**
         * Tells the presenter whether a connection already exists when the login in progress is
         * cancelled.
         */
        void cancelLoginInProgress(boolean isAlreadyConnected);
    }

    interface View extends BaseView<Presenter> {

        /**
         * Typed with the concrete Presenter; LoginContractViewDefaults forwards an untyped
         * presenter here after a cast.
         */
        void setPresenter(Presenter presenter);

        Context getContext();

        void goToNextActivity(boolean isVision);

        void showErrorMessage(String message);

        void connectionFailed(Bundle extras);

        void askPermissions(String[] permissions, boolean isVision);

        void displayPermissionsPopup(String[] permissions, boolean isVision);

        void openPermissionDeniedDialog();
    }
}
