/*
 * Maps integer command codes to named service commands, several of which carry the controller that
 * handles them. getServiceCommandFromValue turns a raw code back into a constant and falls back to
 * NULL when nothing matches.
 */
package com.sydabex.vision.service;

import com.sydabex.vision.controllers.MainActivityController;

public enum VisionServiceCommands
{
	NULL(0),
	/**
	 * User requested to leave the conference
	 */
	MAIN_ACTIVITY_ASK_DISCONNECTION(10, MainActivityController.getInstance()),
	MAIN_ACTIVITY_TOGGLE_PARTICIPANTS_VIEW(11, MainActivityController.getInstance()),
	/**
	 * The MainActivity has loaded its self view
	 */
	MAIN_ACTIVITY_SELFVIEW_LOADED(12, MainActivityController.getInstance()),
	/**
	 * Change the view mode
	 */
	MAIN_ACTIVITY_CHANGE_MODE(13, MainActivityController.getInstance()),
	/**
	 * Change the view mode while scrolling
	 */
	MAIN_ACTIVITY_CHANGE_MODE_SCROLL(14, MainActivityController.getInstance()),
	MAIN_ACTIVITY_INIT_CAMERA_ERROR(15, MainActivityController.getInstance()),
	/**
	 * User leave inChat
	 */
	MAIN_ACTIVITY_ASK_CLOSE_CHAT(16, MainActivityController.getInstance()),
	/**
	 * User enter inChat
	 */
	MAIN_ACTIVITY_ASK_OPEN_CHAT(17, MainActivityController.getInstance()),
	/**
	 * Built without a controller, so getCommandsController returns null for this constant, as it
	 * does for NULL.
	 */
	CONFERENCE_HEADERLINE_CHANGE(20);

	private int value;
	/**
	 * Null unless the two-argument constructor was used.
	 */
	private IControllerUsedByVisionService commandsController;

	private VisionServiceCommands(int value)
	{
		this.value = value;
	}

	private VisionServiceCommands(int value,
			IControllerUsedByVisionService commandsController)
	{
		this.value = value;
		this.commandsController = commandsController;
	}

	public int getValue()
	{
		return value;
	}

	public IControllerUsedByVisionService getCommandsController()
	{
		return commandsController;
	}

	/**
	 * Linear scan over every constant, returning the first whose code matches, for example 13
	 * gives MAIN_ACTIVITY_CHANGE_MODE. An unknown code such as 18 gives NULL, and so does 0, so a
	 * NULL result cannot tell the two cases apart.
	 */
	public static VisionServiceCommands getServiceCommandFromValue(int value)
	{
		for (VisionServiceCommands commands : VisionServiceCommands.values())
		{
			if (commands.getValue() == value)
				return commands;
		}
		return VisionServiceCommands.NULL;
	}
}
