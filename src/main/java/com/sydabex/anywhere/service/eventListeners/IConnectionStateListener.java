/*
 * Receives connection state events through MainServiceController: the PreCall runs synchronously
 * on the raising thread with the service, then the plain method runs on the main thread with the
 * broadcast's extras.
 */
package com.sydabex.anywhere.service.eventListeners;

import android.os.Bundle;

import com.sydabex.anywhere.service.IMainServiceListenerBase;
import com.sydabex.anywhere.service.MainService;

/**
 * The state of the connection to the conference.
 */
public interface IConnectionStateListener extends IMainServiceListenerBase {

    /**
     * Methods are looked up by exact name and parameter types, so renaming one stops its delivery,
     * which shows only in the log.
     */
    void onConnectionStateOnConnectedPreCall(MainService service, Bundle data);

    void onConnectionStateOnConnected(Bundle data);

    void onConnectionStateOnLostConnectionPreCall(MainService service, Bundle data);

    void onConnectionStateOnLostConnection(Bundle data);

    void onConnectionStateOnResumedConnectionPreCall(MainService service, Bundle data);

    void onConnectionStateOnResumedConnection(Bundle data);

    void onConnectionStateDisconnectedOnBeginPreCall(MainService service, Bundle data);

    void onConnectionStateDisconnectedOnBegin(Bundle data);

    void onConnectionStateDisconnectedOnEndPreCall(MainService service, Bundle data);

    void onConnectionStateDisconnectedOnEnd(Bundle data);
}
