package com.sydabex.anywhere.service;

/**
 * A controller that runs commands on the service's thread: MainService hands it each
 * MainServiceCommands whose controller it is, with the values given to execute.
 */
public interface IControllerUsedByMainService extends IMainServiceListenerBase {

    void handleCommandFromService(MainService service, MainServiceCommands command, Object data, int arg1, int arg2);
}
