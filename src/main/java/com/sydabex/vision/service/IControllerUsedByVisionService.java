package com.sydabex.vision.service;

/**
 * A controller that runs the VisionServiceCommands bound to it, on the service extension's
 * handler.
 */
public interface IControllerUsedByVisionService
{
	void handleCommandFromService(MainService service, VisionServiceCommands command, Object obj, int param1, int param2);
}
