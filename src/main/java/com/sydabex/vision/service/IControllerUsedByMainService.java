package com.sydabex.vision.service;

/**
 * A controller that runs the MainServiceCommands bound to it, on the service thread.
 */
public interface IControllerUsedByMainService
{
	void handleCommandFromService(MainService service, MainServiceCommands command, Object obj, int param1, int param2);
}
