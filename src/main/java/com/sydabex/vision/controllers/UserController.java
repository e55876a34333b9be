/*
 * Keeps a conference user, and the matching attendee where one exists, in step with property
 * changes and announces those changes as service events. The three setProperty overloads look the
 * user up by id in the current conference, write the properties they know and pass others to
 * VisionUserController. They raise USER_ON_PROPERTY_CHANGE through the service instance only when
 * the previous value differs from the new one. sendEventIfUserIsUpdated posts a command that
 * returns through handleCommandFromService and raises USER_UPDATED once for each set updated flag.
 * One shared instance is reached through getInstance.
 */
package com.sydabex.vision.controllers;

import android.os.Bundle;

import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.models.Attendee;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.service.IControllerUsedByMainService;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceCommands;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;

public class UserController implements IControllerUsedByMainService {

    private static final String TAG = UserController.class.getSimpleName();

    /**
     * The holder class is initialized by the JVM on the first call, so the single instance is
     * created lazily, exactly once, even when several threads call at the same time.
     */
    public static UserController getInstance() {
        return LazyHolder.INSTANCE;
    }





    // --------------------------------------------------
    // public methods
    // --------------------------------------------------

    @Override
    public void handleCommandFromService(MainService context, MainServiceCommands command, Object obj, int param1, int param2) {
        // Only SEND_EVENT_USER_UPDATED is handled. obj must be a Bundle holding the user id
        // under "userId", as sendEventIfUserIsUpdated builds it.
        switch (command) {
            case SEND_EVENT_USER_UPDATED:
                executeSendEventIfUserIsUpdated(context, (String) ((Bundle) obj).get("userId"));
                break;
        }
    }

    /**
     * Boolean overload: handles IS_MUTED, IS_ME, IS_HOLDON, IS_TALKING, IS_MOVING and IS_IN_LOBBY
     * itself, and hands any other property to VisionUserController.
     */
    public void setProperty(UserProperty property, String userId, boolean value) {
        try {
            VisionConference conference = VisionConferenceController.getInstance().getConference();
            VisionUser user = conference.getUserById(userId);
            Attendee attendee = conference.getAttendee(userId);

            if (user != null) {
                // Starting equal to the new value means a property with no branch below raises no
                // event unless the delegate returns a different old value.
                boolean oldValue = value;

                switch (property) {
                    case IS_MUTED:
                        oldValue = user.isMuted();
                        // The waiting-for-mute flag is cleared only on a real change; muting an
                        // already muted user leaves it as it was.
                        if (oldValue != value && user instanceof VisionUser) {
                            user.setWaitingForMuteState(false);
                        }
                        user.setMuted(value);

                        // The attendee is written only when it exists and differs, so a user with
                        // no attendee entry still has its own flag updated.
                        if (attendee != null && attendee.isMuted() != value) {
                            attendee.setMuted(value);
                        }
                        break;

                    case IS_ME:
                        oldValue = user.isMe();
                        user.setMe(value);

                        if (attendee != null && attendee.isMe() != value) {
                            attendee.setMe(value);

                            // update the local attendee
                            if (value) {
                                // Becoming "me" moves the attendee into the self slot and out of
                                // the attendee list; setting IS_ME back to false does not put it
                                // back.
                                conference.setSelfAttendee(attendee);
                                conference.removeAttendee(attendee);
                            }

                        }
                        break;

                    case IS_HOLDON:
                        oldValue = user.isHoldOn();
                        user.setHoldOn(value);
                        break;

                    case IS_TALKING:
                        oldValue = user.isTalking();
                        user.setTalking(value);

                        if (attendee != null && attendee.isTalking() != value) {
                            attendee.setTalking(value);
                            // When the attendee changed, the old value used for the event is
                            // whatever VisionUserController returns, not the user's previous flag
                            // read above.
                            oldValue = VisionUserController.getInstance().setProperty(property, userId, value);
                        }
                        break;

                    case IS_MOVING:
                        oldValue = user.isMoving();
                        user.setMoving(value);
                        break;

                    case IS_IN_LOBBY:
                        oldValue = user.isInLobby();
                        user.setInLobby(value);
                        break;

                    default:
                        if (user instanceof VisionUser) {
                            // The delegate's return value is treated as the previous value, so it
                            // decides whether an event is raised.
                            oldValue = VisionUserController.getInstance().setProperty(property, userId, value);
                        }
                        break;
                }

                // Example: user not muted, setProperty(IS_MUTED, id, true) gives oldValue false,
                // so an event carries value true and oldValue false; repeating the call reads true
                // and raises nothing.
                if (oldValue != value)
                    raiseUserEvent(MainServiceController.getInstance().getServiceInstance(), VisionMainServiceCallback.USER_ON_PROPERTY_CHANGE, property, userId, value, oldValue);
            }
            else {
                // An unknown id only logs; no attendee is touched and no event is raised.
                ANWDebug.log(TAG, String.format("executeSetProperty: user %1$s doesn't exist", userId));
            }
        } catch (Exception ex) {
            // Any exception, including a missing conference or service instance, is logged and
            // swallowed, so callers get no failure signal.
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * Integer overload: only CALL_TYPE is written here; every other property goes to
     * VisionUserController, whose return becomes the old value.
     */
    public void setProperty(UserProperty property, String userId, int value) {
        try {
            VisionConference conference = VisionConferenceController.getInstance().getConference();
            VisionUser user = conference.getUserById(userId);

            if (user != null) {
                // As in the boolean overload, an unhandled property keeps oldValue equal to value,
                // so no event is raised from this default alone.
                int oldValue = value;

                switch (property) {
                    case CALL_TYPE:
                        oldValue = user.getCallType();
                        user.setCallType(value);
                        break;

                    default:
                        if (user instanceof VisionUser) {
                            oldValue = VisionUserController.getInstance().setProperty(property, userId, value);
                        }
                        break;
                }

                if (oldValue != value)
                    raiseUserEvent(MainServiceController.getInstance().getServiceInstance(), VisionMainServiceCallback.USER_ON_PROPERTY_CHANGE, property, userId, value, oldValue);
            }
            else {
                ANWDebug.log(TAG, String.format("executeSetProperty: user %1$s doesn't exist", userId));
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * String overload: values may be null, so the change test below compares by null check and
     * equals, not by identity.
     */
    public void setProperty(UserProperty property, String userId, String value) {
        try {
            VisionConference conference = VisionConferenceController.getInstance().getConference();
            VisionUser user = conference.getUserById(userId);
            Attendee attendee = conference.getAttendee(userId);

            if (user != null) {
                // For properties with no branch, oldValue stays equal to value and no event is
                // raised here.
                String oldValue = value;

                switch (property) {
                    case USERNAME:
                        oldValue = user.getUserName();
                        user.setUserName(value);

                        // The username is copied to the attendee on every call, even when it is
                        // null or unchanged.
                        if (attendee != null) {
                            attendee.setUserName(value);
                        }
                        break;

                    case USER_ROLE:
                        oldValue = user.getUserRole();
                        user.setUserRole(value);

                        // The role is copied only when it is non-null and differs, so setting a
                        // null role leaves the attendee's previous role in place.
                        if (attendee != null && value != null && (attendee.getUserRole() == null || !attendee.getUserRole().equals(value))) {
                            attendee.setUserRole(value);
                        }
                        break;

                    case ARRIVAL_TIME:
                        oldValue = user.getArrival();
                        user.setArrival(value);
                        break;

                    case PHONE:
                        oldValue = user.getPhone();
                        user.setPhone(value);
                        break;

                    case AUDIO_USERID:
                        oldValue = user.getAudioUserID();
                        user.setAudioUserID(value);
                        break;

                    case COMMENT:
                        oldValue = user.getComment();
                        user.setComment(value);
                        break;

                    default:
                        break;
                }

                // Fires for null to non-null, for non-null to null and for two different non-null
                // values.
                if ((oldValue == null && value != null) ||
                        (oldValue != null && !oldValue.equals(value)))
                    raiseUserEvent(MainServiceController.getInstance().getServiceInstance(), VisionMainServiceCallback.USER_ON_PROPERTY_CHANGE, property, userId, value, oldValue);

                // Every String property, including those already written above, is also passed to
                // VisionUserController after the event; its return value is ignored here.
                if (user instanceof VisionUser) {
                    VisionUserController.getInstance().setProperty(property, userId, value);
                }
            }
            else {
                ANWDebug.log(TAG, String.format("executeSetProperty: user %1$s doesn't exist", userId));
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * Posts a command so the updated-flag check runs in the service. It also raises USER_UPDATED
     * directly on the event bus, where the lobby hears it.
     */
    public void sendEventIfUserIsUpdated(String userId) {
        try {
            Bundle extra = new Bundle();
            // The key "userId" is the one handleCommandFromService reads back to find the user.
            extra.putSerializable("userId", userId);

            // USER_UPDATED is raised right away on the next line with no flag check, and the
            // posted command may raise it again later if the user's updated flag is set.
            MainServiceController.getInstance().execute(MainServiceCommands.SEND_EVENT_USER_UPDATED, extra);
            MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.USER_UPDATED, extra);
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * Runs on the service side as the handler for SEND_EVENT_USER_UPDATED, with the service passed
     * in as context.
     */
    private void executeSendEventIfUserIsUpdated(MainService context, String userId) {

        VisionConference conference = VisionConferenceController.getInstance().getConference();
        VisionUser user = conference.getUserById(userId);

        // A missing user or a cleared flag makes this a no-op.
        if (user != null && user.getIsUpdated()) {
            raiseUserEvent(context, VisionMainServiceCallback.USER_UPDATED, userId);
            // The flag is cleared after raising, so a second command for the same update raises
            // nothing until the flag is set again.
            user.setIsUpdated(false);
        }
    }

    private void raiseUserEvent(MainService context, VisionMainServiceCallback event, String userId) {
        Bundle extra = new Bundle();
        extra.putSerializable("userId", userId);
        context.raiseEvent(event, extra);
    }

    /**
     * Bundle keys are "property", "userId", "value" and "oldValue"; the booleans are stored boxed
     * as Boolean.
     */
    private void raiseUserEvent(MainService context, VisionMainServiceCallback event, UserProperty property, String userId, boolean value, boolean oldValue) {
        Bundle extra = new Bundle();
        extra.putSerializable("property", property);
        extra.putSerializable("userId", userId);
        extra.putSerializable("value", value);
        extra.putSerializable("oldValue", oldValue);
        context.raiseEvent(event, extra);
    }

    /**
     * Same keys as the boolean form, with the values boxed as Integer.
     */
    private void raiseUserEvent(MainService context, VisionMainServiceCallback event, UserProperty property, String userId, int value, int oldValue) {
        Bundle extra = new Bundle();
        extra.putSerializable("property", property);
        extra.putSerializable("userId", userId);
        extra.putSerializable("value", value);
        extra.putSerializable("oldValue", oldValue);
        context.raiseEvent(event, extra);
    }

    /**
     * Same keys; value and oldValue can be null here when a property is set to or from null.
     */
    private void raiseUserEvent(MainService context, VisionMainServiceCallback event, UserProperty property, String userId, String value, String oldValue) {
        Bundle extra = new Bundle();
        extra.putSerializable("property", property);
        extra.putSerializable("userId", userId);
        extra.putSerializable("value", value);
        extra.putSerializable("oldValue", oldValue);
        context.raiseEvent(event, extra);
    }





    // --------------------------------------------------
    // classes / static
    // --------------------------------------------------

    private static class LazyHolder {
        static final UserController INSTANCE = new UserController();
    }

    /**
     * Properties with no branch in the overload they are passed to, such as DOC_RIGHT or
     * SUBCONF_INDEX, are handled only by VisionUserController.
     */
    public enum UserProperty {
        IS_MUTED,
        IS_HOLDON,
        IS_TALKING,
        USERNAME,
        IS_ME,
        USER_ROLE,
        DOC_RIGHT,
        PHONE,
        CALL_TYPE,
        AUDIO_USERID,
        ARRIVAL_TIME,
        COMMENT,
        SUBCONF_INDEX,
        IS_MOVING,
        IS_INTERCEPTED,
        NEXT_QA,
        IS_IN_LOBBY,
        VIDEO_USERID,
        TRANSLATED_PEXIP_CONNECTION_MODE,
        PEXIP_CONNECTION_MODE,
    }
}
