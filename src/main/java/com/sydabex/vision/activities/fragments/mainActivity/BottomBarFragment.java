/*
 * Shows the conference-wide mute-all, lock and recording buttons and keeps their icons in step
 * with the conference state. On view creation each icon is drawn from the current conference held
 * by VisionConferenceController and from its waiting flags. A click asks
 * VisionServerCommandsHelper for the opposite of the stored state. The icon is redrawn later, by
 * the matching update callback or a CONFERENCE_RECORDING_UPDATED bus event, from the bundle's
 * "now" flag and the conference's stored state. The moderator tools title and the recording button
 * are only ever made visible here, never hidden.
 */
package com.sydabex.vision.activities.fragments.mainActivity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sydabex.vision.models.RSPConferenceRights;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.fragments.FragmentWithOnClickListenerBase;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionServerCommandsHelper;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.eventListeners.IConferenceListener;
import com.sydabex.vision.tools.IconsUpdateHelper;

import org.greenrobot.eventbus.Subscribe;

/**
 * A BottomBarFragment class used for displaying data and actions related to the bottom bar
 */
public class BottomBarFragment extends FragmentWithOnClickListenerBase implements IConferenceListener {

    /**
     * Builds the bar from the controller's current state, then listens for changes. The listener
     * and event-bus registrations made here are undone in onDestroyView, so subscriptions last as
     * long as the view.
     */
    @Override
    public View onCreateViewExtended(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vision_fragment_bottom_bar, container, false);

        MainServiceController.getInstance().registerToEventBus(this);

        setOnClickListener(view, R.id.bottombar_button_mute_conference);
        setOnClickListener(view, R.id.bottombar_button_lock_conference);
        setOnClickListener(view, R.id.bottombar_button_recording);

        VisionConferenceController vcController = VisionConferenceController.getInstance();
        VisionConference vConf = vcController.getConference();

        // The third argument is the negation of the controller's waiting flag, so while a request
        // is pending the helper gets false. The fourth argument is the state currently stored on
        // the conference.
        IconsUpdateHelper.updateMuteAllButton(view, R.id.bottombar_button_mute_conference,
                !vcController.isWaitingForMuteAllState(), vConf.isMuteState());
        IconsUpdateHelper.updateLockButton(view, R.id.bottombar_button_lock_conference,
                !vcController.isWaitingForLockState(), vConf.isLockState());
        IconsUpdateHelper.updateRecordingButton(view, R.id.bottombar_button_recording,
                !vcController.isWaitingForRecordingState(), vConf.isRecordingState());

        // Looked up in the hosting activity's layout, not in this fragment's view. The null check
        // covers activity layouts that lack it.
        View deModeratorTools = getActivity().findViewById(R.id.vision_mainview_moderatortools_title);
        if (deModeratorTools != null) {
            if (VisionConferenceController.getInstance().getConference().getMyWebUser().isModerator()) {
                deModeratorTools.setVisibility(View.VISIBLE);
            }
        }
        // Recording needs both a moderator user and the static
        // RSPConferenceRights.isRecordingAllowed flag. If either is false, the button keeps the
        // visibility the layout gives it.
        if (VisionConferenceController.getInstance().getConference().getMyWebUser().isModerator()
                && RSPConferenceRights.isRecordingAllowed) {
            View recordingBtn = view.findViewById(R.id.bottombar_button_recording);
            if (recordingBtn != null) { recordingBtn.setVisibility(View.VISIBLE); }
        }

        MainServiceController.getInstance().addServiceListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainServiceController.getInstance().addServiceListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both the service listener and the event-bus subscription are removed with the view, so
        // the callbacks that draw into getView() stop together with it.
        MainServiceController.getInstance().removeServiceListener(this);
        MainServiceController.getInstance().unregisterToEventBus(this);
    }

    @Override
    public void onClickById(int id) {
        // Each branch requests the inverse of the stored state; for example, with isMuteState()
        // true it calls muteAllToggle(false). This method does not redraw any icon itself; the
        // matching onConference...Updated callback does.
        if (id == R.id.bottombar_button_mute_conference) {
            VisionServerCommandsHelper.muteAllToggle(!VisionConferenceController.getInstance().getConference().isMuteState());
        } else if (id == R.id.bottombar_button_lock_conference) {
            VisionServerCommandsHelper.lockToggle(!VisionConferenceController.getInstance().getConference().isLockState());
        } else if (id == R.id.bottombar_button_recording) {
            VisionServerCommandsHelper.recordingToggle(!VisionConferenceController.getInstance().getConference().isRecordingState());
        }
    }

    /**
     * Creation, property-change and on-hold callbacks have empty bodies, so they leave the bar
     * unchanged.
     */
    @Override
    public void onConferenceCreated(Bundle bundle) {

    }

    @Override
    public void onConferenceOnPropertyChange(Bundle bundle) {

    }

    /**
     * "now" is cast and unboxed, so the bundle must carry that key as a Boolean. It is passed as
     * the enabled flag, while the displayed mute state is read again from the conference rather
     * than from the bundle.
     */
    @Override
    public void onConferenceMuteUpdated(Bundle bundle) {
        boolean success = (boolean) bundle.get("now");

        IconsUpdateHelper.updateMuteAllButton(getView(), R.id.bottombar_button_mute_conference,
                success, VisionConferenceController.getInstance().getConference().isMuteState());
    }

    /**
     * Same pattern as the mute update: "now" from the bundle, lock state from the stored
     * conference.
     */
    @Override
    public void onConferenceLockUpdated(Bundle bundle) {
        boolean success = (boolean) bundle.get("now");

        IconsUpdateHelper.updateLockButton(getView(), R.id.bottombar_button_lock_conference,
                success, VisionConferenceController.getInstance().getConference().isLockState());
    }

    @Override
    public void onConferenceOnHoldUpdated(Bundle bundle) {

    }

    /**
     * Same pattern for recording; onEventReceived draws the same icon when the update comes over
     * the event bus instead.
     */
    @Override
    public void onConferenceRecordingUpdated(Bundle bundle) {
        boolean success = (boolean) bundle.get("now");

        IconsUpdateHelper.updateRecordingButton(getView(), R.id.bottombar_button_recording,
                success, VisionConferenceController.getInstance().getConference().isRecordingState());
    }

    /**
     * Event-bus handler registered in onCreateViewExtended. The icon update is posted to the UI
     * thread through the activity because the bus may deliver on the posting thread. Only
     * CONFERENCE_RECORDING_UPDATED is handled; other event types fall through the switch and do
     * nothing.
     */
    @Subscribe
    public void onEventReceived(MainServiceController.CustomEvent event) {
        getActivity().runOnUiThread(() -> {
            Bundle bundle = event.getBundle();
            switch (event.getType()) {
                case CONFERENCE_RECORDING_UPDATED:
                    boolean success = (boolean) bundle.get("now");

                    IconsUpdateHelper.updateRecordingButton(getView(), R.id.bottombar_button_recording,
                            success, VisionConferenceController.getInstance().getConference().isRecordingState());
                    break;
            }
        });
    }

    /**
     * Participant, merge, pairing and all PreCall callbacks have empty bodies; the bar reacts to
     * none of them.
     */
    @Override public void onParticipantAdded(Bundle bundle) { }
    @Override public void onParticipantLeave(Bundle bundle) { }
    @Override public void onMergeUser(Bundle bundle) { }
    @Override public void onConferenceCreatedPreCall(MainService service, Bundle bundle) { }
    @Override public void onParticipantAddedPreCall(MainService service, Bundle bundle) { }
    @Override public void onConferenceMuteUpdatedPreCall(MainService service, Bundle bundle) { }
    @Override public void onMergeUserPreCall(MainService service, Bundle bundle) { }
    @Override public void onConferenceLockUpdatedPreCall(MainService service, Bundle bundle) { }
    @Override public void onParticipantLeavePreCall(MainService service, Bundle bundle) { }
    @Override public void onConferenceOnPropertyChangePreCall(MainService service, Bundle bundle) { }
    @Override public void onConferenceOnHoldUpdatedPreCall(MainService service, Bundle bundle) { }
    @Override public void onConferenceRecordingUpdatedPreCall(MainService service, Bundle bundle) { }
    @Override public void onPairingCodeUpdated(Bundle bundle) { }
    @Override public void onPairingCodeUpdatedPreCall(MainService service, Bundle bundle) { }
}
