/*
 * Fragment that shows the participant list through a ParticipantsAdapter created by the current
 * conference. It registers as a service listener when its view is made, and unregisters and
 * disposes the adapter when the view is destroyed. Five events (participant added, participant
 * left, user merged, user property changed, user updated) each call refresh, which has the
 * conference update the existing adapter. Every other callback, including every PreCall variant,
 * is empty. The static attendeesCount is set to the adapter's row count after creation and after
 * each refresh.
 */
package com.sydabex.vision.activities.fragments.mainActivity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sydabex.vision.R;
import com.sydabex.vision.activities.FragmentBase;
import com.sydabex.vision.adapters.ParticipantsAdapter;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.eventListeners.IConferenceListener;
import com.sydabex.vision.service.eventListeners.IUserListener;

/**
 * The list of the other participants (ParticipantsAdapter), kept up to date as they come, leave,
 * merge or change; attendeesCount is the number of its rows.
 */
public class ParticipantsListFragment extends FragmentBase implements IConferenceListener, IUserListener {
    /**
     * Static, so it is shared across instances and readable without one. It is written only when
     * an adapter exists, so otherwise it keeps its last value.
     */
    public static int attendeesCount = 0;

    /**
     * Null when no conference existed when the view was made. It is not created later, so refresh
     * does nothing in that case.
     */
    private ParticipantsAdapter mAdapter;

    @Override
    public View onCreateViewExtended(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vision_fragment_participants_list, container, false);
        VisionConference conference = VisionConferenceController.getInstance().getConference();
        // Without a conference the list has no adapter and stays empty, but the listener below is
        // still registered.
        if (conference != null) {
            mAdapter = conference.createParticipantsAdapter(getActivity());
            ((ListView) view.findViewById(R.id.vision_participants_list)).setAdapter(mAdapter);
            attendeesCount = mAdapter.getCount();
        }
        // Registered once per view; the matching removal is in onDestroyViewExtended.
        MainServiceController.getInstance().addServiceListener(this);
        return view;
    }

    @Override
    public void onDestroyViewExtended() {
        MainServiceController.getInstance().removeServiceListener(this);
        // The null check covers a view that was made without a conference.
        if (mAdapter != null) {
            mAdapter.dispose();
        }
    }

    private void refresh() {
        VisionConference conference = VisionConferenceController.getInstance().getConference();
        // Every event comes through here. It skips when there is no adapter or no conference, or
        // when the fragment is detached and getActivity() is null.
        if (mAdapter != null && conference != null && getActivity() != null) {
            conference.refreshParticipantAdapter(getActivity(), mAdapter, false);
            attendeesCount = mAdapter.getCount();
        }
    }

    @Override
    public void onParticipantAdded(Bundle data) {
        refresh();
    }

    @Override
    public void onParticipantLeave(Bundle data) {
        refresh();
    }

    @Override
    public void onMergeUser(Bundle data) {
        refresh();
    }

    @Override
    public void onUserPropertyChange(Bundle data) {
        refresh();
    }

    @Override
    public void onUserUpdated(Bundle data) {
        refresh();
    }

    /**
     * Conference-level events and PreCall events do not change this list, so they are left empty.
     */
    @Override
    public void onConferenceCreated(Bundle data) { }

    @Override
    public void onConferenceCreatedPreCall(MainService service, Bundle data) { }

    @Override
    public void onParticipantAddedPreCall(MainService service, Bundle data) { }

    @Override
    public void onParticipantLeavePreCall(MainService service, Bundle data) { }

    @Override
    public void onMergeUserPreCall(MainService service, Bundle data) { }

    @Override
    public void onPairingCodeUpdated(Bundle data) { }

    @Override
    public void onPairingCodeUpdatedPreCall(MainService service, Bundle data) { }

    @Override
    public void onConferenceMuteUpdated(Bundle data) { }

    @Override
    public void onConferenceMuteUpdatedPreCall(MainService service, Bundle data) { }

    @Override
    public void onConferenceLockUpdated(Bundle data) { }

    @Override
    public void onConferenceLockUpdatedPreCall(MainService service, Bundle data) { }

    @Override
    public void onConferenceRecordingUpdated(Bundle data) { }

    @Override
    public void onConferenceRecordingUpdatedPreCall(MainService service, Bundle data) { }

    @Override
    public void onConferenceOnHoldUpdated(Bundle data) { }

    @Override
    public void onConferenceOnHoldUpdatedPreCall(MainService service, Bundle data) { }

    @Override
    public void onConferenceOnPropertyChange(Bundle data) { }

    @Override
    public void onConferenceOnPropertyChangePreCall(MainService service, Bundle data) { }

    @Override
    public void onUserPropertyChangePreCall(MainService service, Bundle data) { }

    @Override
    public void onUserUpdatedPreCall(MainService service, Bundle data) { }
}
