/*
 * Maps the integer codes of the commands run on the service thread to enum constants, each
 * optionally bound to a controller singleton. The codes are grouped in tens by area (service 1–4,
 * background 10–11, user 20, conference 30–39, server 40, WebRTC 50–51, web services 60,
 * invitation 70). Lookup goes by code through getServiceCommandFromValue, and the bound controller
 * is read with getCommandsController. Because the constants call getInstance() in their
 * initialisers, every listed controller singleton is created the first time any constant of this
 * enum is touched.
 */
package com.sydabex.vision.service;

import com.sydabex.vision.controllers.UserController;
import com.sydabex.vision.controllers.VisionBackgroundController;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionInvitationController;
import com.sydabex.vision.controllers.VisionServerCommandsController;
import com.sydabex.vision.controllers.VisionWebServicesController;
import com.sydabex.vision.controllers.WebRTCController;

/**
 * Commands run on the service thread. A command built without a controller is handled by the
 * MainService itself.
 */
public enum MainServiceCommands
{
	/**
	 * Fallback of getServiceCommandFromValue for any unknown code; built without a controller, so
	 * getCommandsController returns null for it.
	 */
	NULL(0),
	// SERVICE
	START_SERVICE(1),
	STOP_SERVICE(2),
	START_FOREGROUND(3),
	STOP_FOREGROUND(4),
	// BACKGROUND MANAGER
	START_BACKGROUND_MANAGER(10, VisionBackgroundController.getInstance()),
	STOP_BACKGROUND_MANAGER(11, VisionBackgroundController.getInstance()),
	// USER
	SEND_EVENT_USER_UPDATED(20, UserController.getInstance()),
	// CONFERENCE
	ADD_USER(30, VisionConferenceController.getInstance()),
	REMOVE_USER(31, VisionConferenceController.getInstance()),
	MERGE_USER(32, VisionConferenceController.getInstance()),
	UPDATE_USER_STATUS(33, VisionConferenceController.getInstance()),
	PAIRING_CODE(34, VisionConferenceController.getInstance()),
	CONFERENCE_MUTE_CHANGE(35, VisionConferenceController.getInstance()),
	CONFERENCE_LOCK_CHANGE(36, VisionConferenceController.getInstance()),
	CONFERENCE_ONHOLD_CHANGE(37, VisionConferenceController.getInstance()),
	CONFERENCE_RECORDING_CHANGE(38, VisionConferenceController.getInstance()),
	CONFERENCE_TITLE_CHANGE(39, VisionConferenceController.getInstance()),
	// SERVER COMMANDS
	SEND_ACTION(40, VisionServerCommandsController.getInstance()),
	// WEBRTC
	WEBRTC_INITIALIZATION(50, WebRTCController.getInstance()),
	WEBRTC_DISPOSE(51, WebRTCController.getInstance()),
	// WEB SERVICES
	WEBSERVICES_CALL_WEBMETHOD(60, VisionWebServicesController.getInstance()),
	// INVITATION
	INVITATION_SEND_LINK(70, VisionInvitationController.getInstance());

	/**
	 * Matched by getServiceCommandFromValue; a new constant needs a code not already used, since a
	 * duplicate would always resolve to the constant declared first.
	 */
	private int value;
	private IControllerUsedByMainService commandsController;

	private MainServiceCommands(int value)
	{
		this.value = value;
	}

	private MainServiceCommands(int value, IControllerUsedByMainService commandsController)
	{
		this.value = value;
		this.commandsController = commandsController;
	}

	public int getValue()
	{
		return value;
	}

	/**
	 * Null for the commands the MainService handles itself.
	 */
	public IControllerUsedByMainService getCommandsController()
	{
		return commandsController;
	}

	/**
	 * An unknown value yields NULL rather than null.
	 */
	public static MainServiceCommands getServiceCommandFromValue(int value)
	{
		// Linear scan in declaration order, for example 31 gives REMOVE_USER and 5 gives NULL.
		for (MainServiceCommands command : MainServiceCommands.values())
		{
			if (command.getValue() == value)
				return command;
		}
		return MainServiceCommands.NULL;
	}
}
