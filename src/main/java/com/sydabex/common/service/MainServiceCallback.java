package com.sydabex.common.service;

import com.sydabex.common.service.eventListeners.IConnectionListener;

/**
 * Callbacks of the common service: the listener interface each one reaches and the method it
 * calls there; the PreCall method is that name + "PreCall".
 */
public enum MainServiceCallback {
    RECONNECTION_ON_SUCCESS(IConnectionListener.class, "onReconnectedOnSuccess"),
    CONNECTION_ON_SUCCESS(IConnectionListener.class, "onConnectedOnSuccess"),
    CONNECTION_ON_WAIT_MODERATOR(IConnectionListener.class, "onConnectionOnWaitModerator"),
    CONNECTION_ON_FAILURE(IConnectionListener.class, "onConnectionOnFailure"),
    CONNECTION_ON_ERROR(IConnectionListener.class, "onConnectionOnError");

    private final Class<? extends IMainServiceListenerBase> mInterfaceType;
    private final String mMethod;

    MainServiceCallback(Class<? extends IMainServiceListenerBase> interfaceType, String method) {
        mInterfaceType = interfaceType;
        mMethod = method;
    }

    public Class<? extends IMainServiceListenerBase> getmInterfaceType() {
        return mInterfaceType;
    }

    public String getMethod() {
        return mMethod;
    }

    public String getPreCallMethod() {
        return mMethod + "PreCall";
    }
}
