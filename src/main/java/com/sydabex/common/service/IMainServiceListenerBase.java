package com.sydabex.common.service;

/**
 * Base of every listener of the common service's callbacks.
 */
public interface IMainServiceListenerBase {
}
