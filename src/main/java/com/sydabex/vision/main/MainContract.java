package com.sydabex.vision.main;

import android.content.Context;
import android.support.annotation.NonNull;

import com.sydabex.common.BasePresenter;
import com.sydabex.common.BaseView;

/**
 * Pairs the main view of the conference with the presenter that follows the active speaker and
 * the arrival of the moderator.
 */
public interface MainContract {

    interface Presenter extends BasePresenter {

        void setView(@NonNull View view);

        boolean activeSpeakerNow();

        String getActiveSpeakerName();
    }

    interface View extends BaseView<Presenter> {

        void setPresenter(@NonNull Presenter presenter);

        Context getContext();

        void updateActiveSpeaker(String userName);

        void hideWaitingForModeratorIndicator();
    }
}
