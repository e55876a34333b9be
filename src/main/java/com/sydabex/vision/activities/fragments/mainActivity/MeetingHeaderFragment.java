/*
 * Drives the meeting header: the local user's name and role text, the video and self-mute buttons,
 * and buttons that open the participants view, the options drawer and the video statistics panel.
 * The view is built with the video icon from WebRTCController and the mute icon from the local
 * VisionUser. Name and role are filled in onActivityCreatedExtended and kept current through
 * onUserPropertyChange. The fragment adds itself as a MainServiceController listener there and
 * removes itself in onDestroyViewExtended. A video toggle is drawn at once from WebRTCController's
 * return value, while the self-mute icon is redrawn only from an IS_MUTED property change.
 */
package com.sydabex.vision.activities.fragments.mainActivity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.fragments.FragmentWithOnClickListenerBase;
import com.sydabex.vision.controllers.MainActivityController;
import com.sydabex.vision.controllers.UserController;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionServerCommandsHelper;
import com.sydabex.vision.controllers.WebRTCController;
import com.sydabex.vision.models.User;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.eventListeners.IUserListener;
import com.sydabex.vision.service.eventListeners.IWebRtcListener;
import com.sydabex.vision.tools.IconsUpdateHelper;

/**
 * A MeetingHeaderFragment class used for the top bar
 */
public class MeetingHeaderFragment extends FragmentWithOnClickListenerBase implements IUserListener, IWebRtcListener {

    private static final String TAG = "MeetingHeaderFragment";

    @Override
    public View onCreateViewExtended(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vision_fragment_meeting_header, container, false);

        // A missing conference is only logged as an error; the view is still built, and the user
        // lookup below has its own null check.
        if (VisionConferenceController.getInstance().getConference() == null) {
            ANWDebug.log(TAG, "No conference stored!!!", ANWDebug.eSeverityType.ERROR);
        }

        VisionUser webUser = VisionConferenceController.getInstance().getMyWebUser();

        boolean isVideoEnabled = WebRTCController.getInstance().isVideoEnabled();
        // The video icon reflects the local WebRTC state only; unlike mute, there is no waiting
        // flag for video.
        IconsUpdateHelper.updateVideoButton(view, R.id.vision_dialog_options_video, isVideoEnabled);

        // Without a local user the mute icon keeps its layout default. While a mute request is
        // pending, isWaitingForMuteState makes the second argument false.
        if (webUser != null) {
            IconsUpdateHelper.updateMuteButton(view, R.id.header_button_mute,
                    !webUser.isWaitingForMuteState(), webUser.isMuted());
        }

        setOnClickListener(view, R.id.header_button_options);
        setOnClickListener(view, R.id.vision_dialog_options_video);
        setOnClickListener(view, R.id.header_button_mute);
        setOnClickListener(view, R.id.header_button_participants_view);
        setOnClickListener(view, R.id.button_toggle_video_stats);

        return view;
    }

    @Override
    public void onActivityCreatedExtended(@Nullable Bundle savedInstanceState) {
        // Added here and removed in onDestroyViewExtended, so the two calls must stay paired.
        MainServiceController.getInstance().addServiceListener(this);

        // Update username and role
        VisionConference vConf = VisionConferenceController.getInstance().getConference();
        // Name and role are set here from the stored local user, because updateMyUserName and
        // updateMyUserRole find their TextViews through getView().
        if (vConf != null) {
            VisionUser vUser = vConf.getMyWebUser();
            if (vUser != null) {
                updateMyUserName(vUser.getUserName());
                updateMyUserRole(vUser.getUserRole());
            }
        }
    }

    @Override
    public void onDestroyViewExtended() {
        MainServiceController.getInstance().removeServiceListener(this);
    }

    /**
     * Whole-user updates are ignored; the header changes only per property in
     * onUserPropertyChange.
     */
    @Override
    public void onUserUpdated(Bundle bundle) {
    }

    @Override
    public void onUserPropertyChange(Bundle bundle) {
        // The bundle carries the changed property, the user id and the new value. Only changes to
        // the local user, as decided by isMe, touch the header, and properties other than these
        // three cases are ignored.
        UserController.UserProperty property = (UserController.UserProperty) bundle.get("property");
        String userId = (String) bundle.get("userId");

        switch (property) {
            case USER_ROLE:
                if (VisionConferenceController.getInstance().isMe(userId)) {
                    // The raw role string goes to updateMyUserRole, which converts it to display
                    // text.
                    updateMyUserRole((String) bundle.get("value"));
                }
                break;
            case IS_MUTED:
                if (VisionConferenceController.getInstance().isMe(userId)) {
                    boolean value = (boolean) bundle.get("value");
                    boolean now;

                    // A missing "now" is treated as true. For example, value=true with no "now"
                    // calls updateMuteButton(view, id, true, true).
                    if (bundle.get("now") != null) {
                        now = (boolean) bundle.get("now");
                    } else {
                        now = true;
                    }
                    IconsUpdateHelper.updateMuteButton(getView(), R.id.header_button_mute, now, value);
                }
                break;
            case USERNAME:
                if (VisionConferenceController.getInstance().isMe(userId)) {
                    // The new name is read from the stored local user rather than from the bundle,
                    // so the controller must have applied the change before this callback runs.
                    VisionUser vUser = VisionConferenceController.getInstance().getMyWebUser();
                    if (vUser != null) {
                        updateMyUserName(vUser.getUserName());
                    }
                }
                break;
        }
    }

    /**
     * Connection lifecycle callbacks have empty bodies; of the WebRTC events, only the video state
     * change alters the header.
     */
    @Override
    public void onWebRtcConnected(Bundle bundle) {

    }

    @Override
    public void onWebRtcDisconnected(Bundle bundle) {

    }

    @Override
    public void onWebRtcVideoStateChanged(Bundle bundle) {
        boolean value = (boolean) bundle.get("value");

        // The icon gets the negation of the bundle's value: value=true draws it with false.
        // Creation and clicks instead pass WebRTCController's enabled state directly.
        IconsUpdateHelper.updateVideoButton(getView(), R.id.vision_dialog_options_video, !value);
    }

    @Override
    public void onWebRtcDisposed(Bundle bundle) {

    }

    @Override
    public void onWebRtcReconnectionFailed(Bundle bundle) {

    }

    @Override
    public void onWebRtcConnectionFailed(Bundle bundle) {

    }

    @Override
    public void onWebRtcReconnected(Bundle bundle) {

    }

    @Override
    public void onWebRtcIceGatheringComplete(Bundle bundle) {

    }

    private void updateMyUserName(String text) {
        // getView() must be non-null here; the TextView null check only covers a layout without
        // this id.
        TextView usernameTextView = (TextView) getView().findViewById(R.id.header_username);
        if (usernameTextView != null) { usernameTextView.setText(text); }
    }

    private void updateMyUserRole(String text) {
        TextView userroleTextView = (TextView) getView().findViewById(R.id.header_userrole);
        // The stored role string is turned into display text by User.getUserRoleString, using the
        // activity for resources.
        if (userroleTextView != null) { userroleTextView.setText(User.getUserRoleString(this.getActivity(), text)); }
    }

    @Override
    public void onClickById(int id) {
        if (id == R.id.header_button_participants_view) {
            MainActivityController.getInstance().toggleParticipantsView(getActivity());
        } else if (id == R.id.vision_dialog_options_video) {
            // toggleVideo returns the new enabled state, which is drawn immediately without
            // waiting for a callback.
            boolean isVideoEnabled = WebRTCController.getInstance().toggleVideo();
            IconsUpdateHelper.updateVideoButton(getView(), R.id.vision_dialog_options_video, isVideoEnabled);
        } else if (id == R.id.header_button_mute) {
            // The mute icon is not changed here; it updates when an IS_MUTED property change for
            // the local user arrives.
            VisionServerCommandsHelper.selfMuteToggle();
        } else if (id == R.id.header_button_options) {
            // The drawer is looked up in the hosting activity and opened from the left edge; the
            // participant list is then logged.
            DrawerLayout dl = (DrawerLayout) getActivity().findViewById(R.id.vision_main_activity_drawer);
            dl.openDrawer(Gravity.LEFT);
            VisionConference vConf = VisionConferenceController.getInstance().getConference();
            if (vConf != null) {
                ANWDebug.log(TAG, "XXX" + vConf.getListParticipants());
            }
        } else if (id == R.id.button_toggle_video_stats) {
            View view = getActivity().findViewById(R.id.vision_video_stats_layout);

            // Only GONE switches to VISIBLE; any other visibility, INVISIBLE included, becomes
            // GONE.
            if (view.getVisibility() == View.GONE) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * All WebRTC and user PreCall callbacks have empty bodies here.
     */
    @Override
    public void onWebRtcConnectedPreCall(MainService service, Bundle bundle) { }
    @Override
    public void onWebRtcDisconnectedPreCall(MainService service, Bundle bundle) {

    }
    @Override
    public void onWebRtcVideoStateChangedPreCall(MainService service, Bundle bundle) {

    }
    @Override
    public void onWebRtcDisposedPreCall(MainService service, Bundle bundle) {

    }
    @Override
    public void onWebRtcReconnectionFailedPreCall(MainService service, Bundle bundle) {

    }
    @Override
    public void onWebRtcConnectionFailedPreCall(MainService service, Bundle bundle) {

    }
    @Override
    public void onWebRtcReconnectedPreCall(MainService service, Bundle bundle) {

    }
    @Override
    public void onWebRtcIceGatheringCompletePreCall(MainService service, Bundle bundle) {

    }
    @Override
    public void onUserPropertyChangePreCall(MainService service, Bundle bundle) {

    }
    @Override
    public void onUserUpdatedPreCall(MainService service, Bundle bundle) {

    }
}
