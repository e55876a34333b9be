/*
 * Shows the local participant's name, role and attendee count, with buttons for self-mute, video,
 * exit and close, and for moderators mute-all, lock and a floating invite menu that shares a link.
 * onViewCreated reads the current state from the conference and WebRTC controllers and paints the
 * widgets. The fragment is registered with MainServiceController from onActivityCreated until
 * onDestroyView, and its listener callbacks repaint the same widgets as user, conference and
 * invitation events arrive. Most clicks send commands and leave the icons to the returning events;
 * video is toggled and repainted directly. The share button's waiting state acts as a lock that
 * blocks share and expand clicks until it is cleared.
 */
package com.sydabex.vision.activities.fragments.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sydabex.common.components.floatingactionbutton.FloatingActionButton;
import com.sydabex.common.components.floatingactionbutton.FloatingActionsMenu;
import com.sydabex.common.tools.CompatUtils;
import com.sydabex.common.tools.ListenerHelper;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.tools.ViewObserverHelper;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.DialogFragmentBase;
import com.sydabex.vision.activities.fragments.mainActivity.ParticipantsListFragment;
import com.sydabex.vision.controllers.MainActivityController;
import com.sydabex.vision.controllers.UserController;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionInvitationController;
import com.sydabex.vision.controllers.VisionServerCommandsHelper;
import com.sydabex.vision.controllers.WebRTCController;
import com.sydabex.vision.models.User;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.eventListeners.IConferenceListener;
import com.sydabex.vision.service.eventListeners.IInvitationListener;
import com.sydabex.vision.service.eventListeners.IUserListener;
import com.sydabex.vision.tools.IconsUpdateHelper;

/**
 * Implements all three listener interfaces so that one registration with MainServiceController
 * delivers user, conference and invitation events. Every PreCall callback here is empty.
 */
public class OptionsDialogFragment extends DialogFragmentBase implements View.OnClickListener,
        IUserListener, IConferenceListener, IInvitationListener {

    private static final String TAG = "OptionsDialogFragment";

    private Context mContext = null;

    public static OptionsDialogFragment newInstance() {
        return new OptionsDialogFragment();
    }

    @Override
    public int getViewResId() {
        return R.layout.vision_dialog_options;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Any exception is logged and the remaining setup is skipped, so the dialog can appear
        // with layout-default icons or without the invite menu being placed.
        try {
            super.onViewCreated(view, savedInstanceState);

            mContext = getActivity();

            // The expand and share buttons live inside the floating invite menu, so their click
            // listeners are attached later, in the layout callback below.
            ListenerHelper.setOnClickListener(this, view, R.id.vision_dialog_options_mute);
            ListenerHelper.setOnClickListener(this, view, R.id.vision_dialog_options_video);
            ListenerHelper.setOnClickListener(this, view, R.id.vision_dialog_options_exit);
            ListenerHelper.setOnClickListener(this, view, R.id.vision_dialog_options_close);
            ListenerHelper.setOnClickListener(this, view, R.id.vision_dialog_options_muteall);
            ListenerHelper.setOnClickListener(this, view, R.id.vision_dialog_options_lock);

            UserController.getInstance();
            VisionConferenceController conferenceController =
                    VisionConferenceController.getInstance();

            final VisionUser myWebUser = conferenceController.getMyWebUser();

            // With no local user, the name, role, self-mute, video and attendee widgets keep their
            // layout defaults.
            if (myWebUser != null) {
                updateMyUserName(myWebUser.getUserName());

                updateMyUserRole(myWebUser.getUserRole());

                // The first flag is true only when no mute change is pending. onUserPropertyChange
                // fills the same slot from the event's "now" value.
                IconsUpdateHelper.updateMuteButton(view, R.id.vision_dialog_options_mute,
                        !myWebUser.isWaitingForMuteState(), myWebUser.isMuted());

                // Video state comes from WebRTCController, not from the user object, matching how
                // onClick toggles it.
                boolean videoOn = WebRTCController.getInstance().isVideoEnabled();
                IconsUpdateHelper.updateVideoButton(view, R.id.vision_dialog_options_video, videoOn);

                updateAttendeesTitle();
            }

            // Mute-all and lock follow the same pattern as self-mute: the pending flag is inverted
            // and passed first, then the current conference state. A null conference leaves both
            // as laid out.
            final VisionConference conference = conferenceController.getConference();
            if (conference != null) {
                IconsUpdateHelper.updateMuteAllButton(view, R.id.vision_dialog_options_muteall,
                        !conferenceController.isWaitingForMuteAllState(), conference.isMuteState());
                IconsUpdateHelper.updateLockButton(view, R.id.vision_dialog_options_lock,
                        !conferenceController.isWaitingForLockState(), conference.isLockState());
            }

            // The moderator controls are hidden only for a known non-moderator; a null user leaves
            // them visible.
            if (myWebUser != null && !myWebUser.isModerator()) {
                View controlView = view.findViewById(R.id.vision_dialog_options_moderator_controls);
                if (controlView != null) {
                    controlView.setVisibility(View.GONE);
                }
            }

            // The invite menu is shown only for a known moderator, so a null user hides it. If the
            // view lacks this id, the resulting exception is caught by the surrounding try.
            getView().findViewById(R.id.vision_dialog_options_invite_menu).setVisibility(
                    myWebUser != null && myWebUser.isModerator() ? View.VISIBLE : View.GONE);

            if (myWebUser != null && myWebUser.isModerator()) {
                final View menuPlaceHolder = view.
                        findViewById(R.id.vision_dialog_options_invite_menu_placeholder);
                final View controls = view.
                                findViewById(R.id.vision_dialog_options_moderator_controls);
                // The floating menu is positioned from the placeholder's and controls' getX, getY
                // and getHeight, which reflect the laid-out views, so the work is handed to
                // ViewObserverHelper as a callback.
                ViewObserverHelper.execute(menuPlaceHolder, new ViewObserverHelper.ViewObserverCallback() {
                    @Override
                    public void execute() {
                        FloatingActionsMenu fab = (FloatingActionsMenu) getView().
                                findViewById(R.id.vision_dialog_options_invite_menu);
                        View menuOverlay = getView().
                                findViewById(R.id.vision_dialog_options_choose_share);
                        int[] location = new int[2];
                        int[] location2 = new int[2];
                        menuPlaceHolder.getLocationOnScreen(location);
                        menuOverlay.getLocationOnScreen(location2);
                        // Places the menu's left edge 3dp left of the placeholder.
                        fab.setX(menuPlaceHolder.getX() -
                                CompatUtils.dp2px(getContext(), 3));
                        // Puts the menu's bottom edge at controls.getY() plus the placeholder's
                        // bottom plus 3dp. For example, with controls at 400, a menu height of
                        // 200, a placeholder at 20 with height 56 and 3dp = 9px, Y = 400 - 200 +
                        // 56 + 20 + 9 = 285, so the bottom edge is at 485.
                        fab.setY(controls.getY() - fab.getHeight() + menuPlaceHolder.getHeight() +
                                menuPlaceHolder.getY() + CompatUtils.dp2px(getContext(), 3));

                        ListenerHelper.setOnClickListener(OptionsDialogFragment.this,
                                fab, R.id.fab_expand_menu_button);
                        ListenerHelper.setOnClickListener(OptionsDialogFragment.this,
                                fab, R.id.vision_dialog_options_invite_menu_share);
                        FloatingActionButton shareAction = (FloatingActionButton) fab.
                                findViewById(R.id.vision_dialog_options_invite_menu_share);
                        shareAction.setTitle(getResources().
                                getString(R.string.common_invitation_share_link));

                        // If the menu comes up already expanded, closeShareMenu collapses it and
                        // clears the overlay, so it starts closed.
                        if (fab.isExpanded()) {
                            closeShareMenu();
                        }
                    }
                });

            }

        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);

            // Registered here, after onViewCreated, so callbacks that call getView() find a view;
            // removed again in onDestroyView.
            MainServiceController.getInstance().addServiceListener(this);

        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    public void onDestroyView() {
        try {
            super.onDestroyView();

            // Pairs with the registration in onActivityCreated, so no events reach this fragment
            // after its view is gone.
            MainServiceController.getInstance().removeServiceListener(this);

        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Collapses the invite menu and clears the overlay when the dialog closes. closeShareMenu
        // does nothing once the view is null.
        closeShareMenu();
    }

    /**
     * The update helpers call getView() without a null check, so callers must hold a created view.
     */
    private void updateMyUserName(String userName) {
        TextView name = (TextView) getView().findViewById(R.id.vision_dialog_options_name);
        if (name != null) {
            name.setText(userName);
        }
    }

    private void updateMyUserRole(String userRole) {
        TextView name = (TextView) getView().findViewById(R.id.vision_dialog_options_role);
        if (name != null) {
            // The raw role value is turned into display text by User.getUserRoleString.
            name.setText(User.getUserRoleString(getActivity(), userRole));
        }
    }

    private void updateAttendeesTitle() {
        TextView name = (TextView) getView().findViewById(R.id.vision_dialog_options_attendees);
        if (name != null) {
            // Appends the static ParticipantsListFragment.attendeesCount in parentheses; a count
            // of 5 gives "<title> (5)".
            name.setText(getString(R.string.vision_options_participants_title) + " (" +
                    ParticipantsListFragment.attendeesCount + ")");
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Dispatches by view id. An exception in any branch is logged and the dialog stays
            // open.
            int id = v.getId();

            if (id == R.id.vision_dialog_options_close) {

                dismiss();

            } else if (id == R.id.vision_dialog_options_mute) {

                // Only sends the toggle; the mute icon changes when the IS_MUTED property event
                // comes back.
                VisionServerCommandsHelper.selfMuteToggle();

            } else if (id == R.id.vision_dialog_options_video) {

                // toggleVideo returns the new state, and no event follows for it, so the icon is
                // repainted here.
                boolean videoEnabled = WebRTCController.getInstance().toggleVideo();

                IconsUpdateHelper.updateVideoButton(getView(),
                        R.id.vision_dialog_options_video, videoEnabled);

            } else if (id == R.id.vision_dialog_options_exit) {

                MainActivityController.getInstance().askDisconnection(getActivity());

            } else if (id == R.id.vision_dialog_options_invite_menu_share) { /* share by link */
                // Both share actions are ignored while a link request is pending (the share button
                // is in its waiting state).
                if (!isInvitationPending()) {
                    shareLink();
                }

            } else if (id == R.id.fab_expand_menu_button) {
                if (!isInvitationPending()) {
                    chooseSharing();
                }

            } else if (id == R.id.vision_dialog_options_muteall) {

                // Sends the inverse of the current conference mute state, so a muted conference
                // asks for false. The icon waits for onConferenceMuteUpdated. A null conference
                // throws, and the catch logs it.
                VisionServerCommandsHelper.muteAllToggle(
                        !VisionConferenceController.getInstance().getConference().isMuteState());

            } else if (id == R.id.vision_dialog_options_lock) {

                // Same inversion for lock; the icon is repainted in onConferenceLockUpdated.
                VisionServerCommandsHelper.lockToggle(
                        !VisionConferenceController.getInstance().getConference().isLockState());

            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Toggles the invite menu: collapses it if it is expanded, otherwise darkens the overlay,
     * makes the overlay close the menu on touch, and expands it.
     */
    private void chooseSharing() {
        if (getView() == null) {
            return;
        }

        final View menuOverlay = getView().
                findViewById(R.id.vision_dialog_options_choose_share);
        final FloatingActionsMenu fab = (FloatingActionsMenu) getView().
                findViewById(R.id.vision_dialog_options_invite_menu);

        // A missing overlay makes the expand click do nothing.
        if (menuOverlay != null) {
            if (fab.isExpanded()) {
                closeShareMenu();
            } else {
                //auto close menu overlay
                menuOverlay.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (!isInvitationPending()) {
                            closeShareMenu();
                        }
                        return true;
                    }
                });
                menuOverlay.setBackgroundColor(Color.parseColor("#CC000000"));
                fab.expand();
            }
        }
    }

    /**
     * Undoes chooseSharing: clears the overlay color, collapses the menu and removes the touch
     * listener so the overlay stops consuming touches.
     */
    private void closeShareMenu() {
        if (getView() != null) {
            View menuOverlay = getView().
                    findViewById(R.id.vision_dialog_options_choose_share);
            FloatingActionsMenu fab = (FloatingActionsMenu) getView().
                    findViewById(R.id.vision_dialog_options_invite_menu);
            menuOverlay.setBackgroundColor(Color.TRANSPARENT);
            fab.collapse();
            menuOverlay.setOnTouchListener(null);
        }
    }

    /**
     * The waiting state is set before sendLink, so clicks are blocked until onInvitationLinkReady
     * clears it. A failure is logged by its message only and leaves the button waiting.
     */
    private void shareLink() {
        try {
            if (getView() != null) {
                ((FloatingActionButton) getView().
                        findViewById(R.id.vision_dialog_options_invite_menu_share)).
                        setWaitingState(true);
                VisionInvitationController.getInstance().sendLink();
            }

        } catch (Exception e) {
            ANWDebug.log(TAG, e.toString());
        }
    }

    //region IUserListener

    @Override
    public void onUserUpdated(Bundle bundle) {

    }

    /**
     * Reads "property", "userId", "value" and optionally "now" from the bundle. Only USERNAME,
     * USER_ROLE and IS_MUTED are handled, and only when the event concerns the local user.
     */
    @Override
    public void onUserPropertyChange(Bundle bundle) {
        UserController.UserProperty property = (UserController.UserProperty) bundle.get("property");
        String id = (String) bundle.get("userId");

        switch (property) {
            case USERNAME: {
                // The new name is read back from the conference controller rather than from the
                // bundle.
                if (VisionConferenceController.getInstance().isMe(id)) {
                    VisionUser me = VisionConferenceController.getInstance().getMyWebUser();
                    if (me != null) {
                        updateMyUserName(me.getUserName());
                    }
                }
                break;
            }
            case USER_ROLE: {
                if (VisionConferenceController.getInstance().isMe(id)) {
                    // Unlike USERNAME, the role is taken straight from the event's "value".
                    String role = (String)bundle.get("value");
                    updateMyUserRole(role);
                }
                break;
            }
            case IS_MUTED: {
                if (VisionConferenceController.getInstance().isMe(id)) {
                    boolean isMute = (boolean) bundle.get("value");

                    // If the event carries no "now" entry, the button is painted as settled, not
                    // pending.
                    boolean now = true;

                    if (bundle.get("now") != null) {
                        now = (boolean) bundle.get("now");
                    }

                    IconsUpdateHelper.updateMuteButton(getView(),
                            R.id.vision_dialog_options_mute, now, isMute);
                }
                break;
            }
        }
    }

    @Override
    public void onUserUpdatedPreCall(MainService service, Bundle bundle) {
    }

    @Override
    public void onUserPropertyChangePreCall(MainService service, Bundle bundle) {
    }

    //endregion

    //region IConferenceListener

    @Override
    public void onConferenceCreated(Bundle bundle) {
    }

    @Override
    public void onConferenceCreatedPreCall(MainService service, Bundle bundle) {
    }

    /**
     * Joins, leaves and merges can each change the participant count, so all three refresh the
     * attendee title.
     */
    @Override
    public void onParticipantAdded(Bundle bundle) {
        updateAttendeesTitle();
    }

    @Override
    public void onParticipantLeave(Bundle bundle) {
        updateAttendeesTitle();
    }

    @Override
    public void onMergeUser(Bundle bundle) {
        updateAttendeesTitle();
    }

    @Override
    public void onParticipantAddedPreCall(MainService service, Bundle bundle) {
    }

    @Override
    public void onParticipantLeavePreCall(MainService service, Bundle bundle) {
    }

    @Override
    public void onMergeUserPreCall(MainService service, Bundle bundle) {
    }

    /**
     * orientation takes the event's "now" flag, while the muted state is re-read from the
     * conference controller, not from the bundle.
     */
    @Override
    public void onConferenceMuteUpdated(Bundle bundle) {
        boolean orientation = (boolean) bundle.get("now");
        IconsUpdateHelper.updateMuteAllButton(getView(), R.id.vision_dialog_options_muteall,
                orientation, VisionConferenceController.getInstance().getConference().isMuteState());
    }

    @Override
    public void onConferenceMuteUpdatedPreCall(MainService service, Bundle bundle) {
    }

    /**
     * Same pattern as mute-all: the "now" flag comes from the event and the lock state from the
     * controller.
     */
    @Override
    public void onConferenceLockUpdated(Bundle bundle) {
        boolean orientation = (boolean) bundle.get("now");

        IconsUpdateHelper.updateLockButton(getView(), R.id.vision_dialog_options_lock,
                orientation, VisionConferenceController.getInstance().getConference().isLockState());
    }

    @Override
    public void onConferenceLockUpdatedPreCall(MainService service, Bundle bundle) {
    }

    @Override
    public void onConferenceOnPropertyChange(Bundle bundle) {

    }

    @Override
    public void onConferenceOnPropertyChangePreCall(MainService service, Bundle bundle) {
    }

    @Override
    public void onConferenceRecordingUpdated(Bundle bundle) {

    }

    @Override
    public void onConferenceRecordingUpdatedPreCall(MainService service, Bundle bundle) {

    }

    @Override
    public void onConferenceOnHoldUpdated(Bundle bundle) {

    }

    @Override
    public void onConferenceOnHoldUpdatedPreCall(MainService service, Bundle bundle) {

    }

    //endregion

    //region IInvitationListener

    @Override
    public void onInvitationLinkReady(Bundle bundle) {
        // Both outcomes are handled after 1000 ms. An empty link shows a connection-error toast;
        // otherwise the menu closes. The waiting state is cleared only after that delay, so share
        // clicks stay blocked for that second.
        if (getView() != null) {
            final FloatingActionButton shareInvitation = (FloatingActionButton) getView().
                    findViewById(R.id.vision_dialog_options_invite_menu_share);
            String invitationLink = bundle.getString("link");
            if (Utils.isEmpty(invitationLink)) {
                shareInvitation.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(getFragmentActivityBase().getApplicationContext(),
                                R.string.login_conf_connection_error, Toast.LENGTH_LONG);
                        // The toast is anchored at the bottom with no offset.
                        toast.setGravity(Gravity.BOTTOM, 0, 0);
                        toast.show();
                        shareInvitation.setWaitingState(false);
                    }
                }, 1000);
            } else {
                shareInvitation.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeShareMenu();
                        shareInvitation.setWaitingState(false);
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void onInvitationLinkReadyPreCall(MainService service, Bundle bundle) {

    }

    @Override
    public void onInvitationMailReady(Bundle bundle) {

    }

    @Override
    public void onInvitationMailReadyPreCall(MainService service, Bundle bundle) {

    }

    @Override
    public void onPairingCodeUpdated(Bundle bundle) {

    }

    @Override
    public void onPairingCodeUpdatedPreCall(MainService service, Bundle bundle) {

    }

    /**
     * Reports the share button's waiting state; with no view, nothing counts as pending.
     */
    private boolean isInvitationPending() {
        if (getView() != null) {
            return ((FloatingActionButton) getView().
                    findViewById(R.id.vision_dialog_options_invite_menu_share)).isWaiting();
        }
        return false;
    }

    //endregion
}
