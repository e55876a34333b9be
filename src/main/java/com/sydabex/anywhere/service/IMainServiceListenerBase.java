package com.sydabex.anywhere.service;

/**
 * Base of every object that MainServiceController calls back: the event listeners of
 * service.eventListeners and the controllers that run the service's commands.
 */
public interface IMainServiceListenerBase {
}
