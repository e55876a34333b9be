/*
 * Declares the two sides of the lobby screen. The Presenter sends the SDP when ready, cancels a
 * connection attempt, drops its event-bus registration and tracks eco-mode entry and whether the
 * SDP went out. The View it drives starts and stops the connection animation, moves to the main
 * screen, forces eco mode and reports connection errors.
 */
package com.sydabex.vision.lobby;

import android.content.Context;
import android.support.annotation.NonNull;

import com.sydabex.common.BasePresenter;
import com.sydabex.common.BaseView;

/**
 * Pairs the lobby screen with the presenter that prepares the connection and sends the offer.
 */
public interface LobbyContract {

    interface Presenter extends BasePresenter {

        void sendSdpIfReady(boolean manualOrDial);

        boolean cancelConnectionAttempt(boolean fromBackPressed);

        void unregisterToEventBus();

        boolean isEnteringInEcoMode();

        void setEnteringInEcoMode(boolean enteringInEcoMode);

        boolean isSdpSent();
    }

    interface View extends BaseView<Presenter> {

        void setPresenter(@NonNull Presenter presenter);

        Context getContext();

        void startConnectionAnimation();

        void stopConnectionAnimation();

        void goToMainActivity();

        void forceEcoMode();

        void connectionError();
    }
}
