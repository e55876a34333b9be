/*
 * Applies property changes to a conference user and, where one exists, to the matching attendee,
 * and reports each real change as USER_ON_PROPERTY_CHANGE with the property, userId, value and
 * oldValue in a Bundle. Three setProperty overloads handle boolean, int and String properties and
 * return the previous value. A property that an overload does not handle leaves the old value
 * equal to the new one, so no event is raised and the given value is returned. Separately,
 * sendEventIfUserIsUpdated posts a command that comes back through handleCommandFromService and
 * raises USER_UPDATED for a user whose updated flag is set, then clears that flag.
 */
package com.sydabex.anywhere.controllers;

import android.os.Bundle;

import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWUser;
import com.sydabex.anywhere.models.Attendee;
import com.sydabex.anywhere.models.User;
import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.IControllerUsedByMainService;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceCommands;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.common.util.ANWDebug;

public class ANWUserController implements IControllerUsedByMainService
{
    private static final String TAG = ANWUserController.class.getSimpleName();
	
	/**
	 * The boolean overload handles IS_MUTED, IS_HOLDON, IS_TALKING, IS_ME, IS_MOVING and
	 * IS_INTERCEPTED; the int overload handles CALL_TYPE; the String overload handles USERNAME,
	 * USER_ROLE, AUDIO_USERID, DOC_RIGHT, PHONE, COMMENT, ARRIVAL_TIME, SUBCONF_INDEX and NEXT_QA.
	 * None of the setters here handles the remaining values.
	 */
	public enum UserProperty
	{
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
		PEXIP_CONNECTION_MODE
	}

	/**
	 * The JVM initializes the holder class on the first getInstance call, so the singleton is
	 * created once and only then.
	 */
	private static class LazyHolder
	{
		static final ANWUserController INSTANCE = new ANWUserController();
	}

	/**
	 * Singleton pattern, get instance
	 * 
	 * @return the instance
	 */
	public static ANWUserController getInstance()
	{
		return LazyHolder.INSTANCE;
	}

	/**
	 * Update User/Attendee property
	 * 
	 * @param property UserProperty
	 * @param userID User ID to update
	 * @param newValue New value
	 */
	public boolean setProperty(UserProperty property, String userID, boolean newValue)
	{
		// The user must exist and be an ANWUser, because there is no null check or catch here,
		// unlike the int overload. The attendee may be absent.
		ANWConference conference = ANWConferenceController.getInstance().getConference();
		ANWUser user = (ANWUser)conference.getUserById(userID);		
		Attendee attendee = conference.getAttendee(userID);

		// Starting from newValue means an unhandled property returns newValue and raises no event.
		boolean oldValue = newValue;
		switch (property)
		{
		case IS_MUTED:
		{
			oldValue = user.isMuted();
			user.setMuted(newValue);
			// The attendee copy is written only when it exists and differs, so a duplicate value
			// leaves it untouched.
			if (attendee != null && attendee.isMuted() != newValue)
				attendee.setMuted(newValue);
			break;
		}
		case IS_HOLDON:
		{
			oldValue = user.isHoldOn();
			user.setHoldOn(newValue);
			break;
		}
		case IS_TALKING:
		{
			oldValue = user.isTalking();
			user.setTalking(newValue);
			if (attendee != null && attendee.isTalking() != newValue)
				attendee.setTalking(newValue);
			break;
		}
		case IS_ME:
		{
			oldValue = user.isMe();
			user.setMe(newValue);
           if (attendee != null && attendee.isMe() != newValue)
			{
				attendee.setMe(newValue);
                // Only when the attendee newly becomes "me" is it made the conference's self
                // attendee and removed from the attendee list; setting the value to false does not
                // reverse this.
                if (newValue)
                {
                    conference.setSelfAttendee(attendee);
                    conference.removeAttendee(attendee);
                }
            }
			break;
		}
		case IS_MOVING:
		{
			oldValue = user.isMoving();
			user.setMoving(newValue);
			break;
		}
		case IS_INTERCEPTED:
		{
			oldValue = user.isIntercepted();
			user.setIntercepted(newValue);
			break;
		}
		default:
			break;
		}
		// For example, muting an unmuted user raises an event with value true and oldValue false,
		// then returns false; setting true again returns true and raises nothing.
		if (oldValue != newValue)
		{
			raiseUserEvent(MainServiceController.getInstance().getServiceInstance(), ANWMainServiceCallback.USER_ON_PROPERTY_CHANGE, property, userID, newValue, oldValue);
		}
		return oldValue;
	}

	/**
	 * Update User/Attendee property
	 * 
	 * @param property UserProperty
	 * @param userID User ID to update
	 * @param newValue New value
	 */
	public int setProperty(UserProperty property, String userID, int newValue)
	{
		int oldValue = newValue;
		try
		{
			User user = ANWConferenceController.getInstance().getConference().getUserById(userID);
			// A missing user returns newValue with no event. Any exception is logged, and the
			// method returns whatever oldValue had reached.
			if (user == null)
			{
				ANWDebug.log(TAG, String.format("executeSetProperty: user %1$s doesn't exist",userID));
				return newValue;
			}

			switch (property)
			{
			case CALL_TYPE:
			{
                oldValue = user.getCallType();
                user.setCallType(newValue);
				break;
			}
			default:
				break;
			}
            if (oldValue != newValue)
            {
                raiseUserEvent(MainServiceController.getInstance().getServiceInstance(), ANWMainServiceCallback.USER_ON_PROPERTY_CHANGE, property, userID, newValue, oldValue);
            }
		}
		catch (Exception e)
		{
			ANWDebug.log(TAG, e);
		}
		return oldValue;
	}

	/**
	 * Update User/Attendee property
	 * 
	 * @param property UserProperty
	 * @param userID User ID to update
	 * @param newValue New value
	 */
	public String setProperty(UserProperty property, String userID, String newValue)
	{
		// As in the boolean overload, the user must exist and be an ANWUser.
		ANWConference conference = ANWConferenceController.getInstance().getConference();
		ANWUser user = (ANWUser)conference.getUserById(userID);
		Attendee attendee = conference.getAttendee(userID);

		String oldValue = newValue;
		switch (property)
		{
		case USERNAME:
		{
			oldValue = user.getUserName();
			user.setUserName(newValue);
			break;
		}
		case USER_ROLE:
		{
			oldValue = user.getUserRole();
			user.setUserRole(newValue);
			// A null role is never copied to the attendee; a non-null role is copied only when the
			// attendee's role is null or different.
			if (attendee != null && newValue != null && (attendee.getUserRole() == null || !attendee.getUserRole().equals(newValue)))
				attendee.setUserRole(newValue);
			break;
		}
		case AUDIO_USERID:
		{
			oldValue = user.getAudioUserID();
			user.setAudioUserID(newValue);
			break;
		}
		case DOC_RIGHT:
		{
			oldValue = user.getDocRights();
			user.setDocRights(newValue);
			break;
		}
		case PHONE:
		{
			oldValue = user.getPhone();
			user.setPhone(newValue);
			break;
		}
		case COMMENT:
		{
			oldValue = user.getComment();
			user.setComment(newValue);
			break;
		}
		case ARRIVAL_TIME:
		{
			oldValue = user.getArrival();
			user.setArrival(newValue);
			break;
		}
		case SUBCONF_INDEX:
		{
			oldValue = user.getSubConfIndex();
			user.setSubConfIndex(newValue);
			break;
        }
        case NEXT_QA:
        {
            oldValue = user.getNextQA();
            user.setNextQA(newValue);
            break;
        }
        default:
			break;
		}

        // null → "x", "x" → "y" and "x" → null raise an event.
        if ((oldValue == null && newValue != null) || (oldValue != null && !oldValue.equals(newValue)))
		{
            raiseUserEvent(MainServiceController.getInstance().getServiceInstance(), ANWMainServiceCallback.USER_ON_PROPERTY_CHANGE, property, userID, newValue, oldValue);
		}

		// Returns the previous value, or newValue for an unhandled property.
		return oldValue;
	}


    @Override
    public void handleCommandFromService(MainService service, MainServiceCommands command, Object data, int arg1, int arg2)
    {
        // Only SEND_EVENT_USER_UPDATED is handled; the "userId" key matches the one put by
        // sendEventIfUserIsUpdated.
        switch (command)
        {
            case SEND_EVENT_USER_UPDATED:
                executeSendEventIfUserIsUpdated(service, (String)(((Bundle)data).get("userId")));
                break;
        }
    }

	/**
	 * Send User Local Broadcast updated if a property in the parent User object was updated
	 * 
	 * @param userId The user ID
     */
	public void sendEventIfUserIsUpdated(String userId)
	{
		try
		{
			// The check is deferred: the command is posted here and the flag is read only when the
			// service runs executeSendEventIfUserIsUpdated.
			Bundle params = new Bundle();
			params.putSerializable("userId", userId);
			MainServiceController.getInstance().execute(MainServiceCommands.SEND_EVENT_USER_UPDATED, params);
        }
        catch (Exception e)
        {
            ANWDebug.log(TAG, e);
        }
	}

    /**
     * Final Send User updated if it exists and one of its properties was updated
     *
     * @param userId The user ID
     */
    private void executeSendEventIfUserIsUpdated(MainService service, String userId)
    {
        User user = ANWConferenceController.getInstance().getConference().getUserById(userId);
        // Clearing the flag after raising means repeated requests produce one USER_UPDATED per
        // update; unknown or unchanged users raise nothing.
        if (user != null && user.getIsUpdated())
        {
            raiseUserEvent(service, ANWMainServiceCallback.USER_UPDATED, userId);
            user.setIsUpdated(false);
        }
    }

    private void raiseUserEvent(MainService service, ANWMainServiceCallback eventType, String userId)
    {
        Bundle data = new Bundle();
        data.putSerializable("userId", userId);
        service.raiseEvent(eventType, data);
    }

    private void raiseUserEvent(MainService service, ANWMainServiceCallback eventType, UserProperty property, String userId, boolean value, boolean oldValue)
    {
        // All three property-change overloads use the same four keys, so listeners read the fields
        // by name while the types of value and oldValue depend on the overload.
        Bundle data = new Bundle();
        data.putSerializable("property", property);
        data.putSerializable("userId", userId);
        data.putSerializable("value", value);
        data.putSerializable("oldValue", oldValue);
        service.raiseEvent(eventType, data);
    }

    private void raiseUserEvent(MainService service, ANWMainServiceCallback eventType, UserProperty property, String userId, int value, int oldValue)
    {
        Bundle data = new Bundle();
        data.putSerializable("property", property);
        data.putSerializable("userId", userId);
        data.putSerializable("value", value);
        data.putSerializable("oldValue", oldValue);
        service.raiseEvent(eventType, data);
    }

    private void raiseUserEvent(MainService service, ANWMainServiceCallback eventType, UserProperty property, String userId, String value, String oldValue)
    {
        Bundle data = new Bundle();
        data.putSerializable("property", property);
        data.putSerializable("userId", userId);
        data.putSerializable("value", value);
        data.putSerializable("oldValue", oldValue);
        service.raiseEvent(eventType, data);
    }

}
