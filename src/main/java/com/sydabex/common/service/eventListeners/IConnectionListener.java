package com.sydabex.common.service.eventListeners;

import android.os.Bundle;

import com.sydabex.common.service.IMainServiceListenerBase;
import com.sydabex.common.service.MainService;

/**
 * Login outcomes. Each PreCall method runs on the thread that raised the event, before the
 * plain method runs on the main thread.
 */
public interface IConnectionListener extends IMainServiceListenerBase {

    void onConnectedOnSuccess(Bundle msg);

    void onReconnectedOnSuccess(Bundle msg);

    void onConnectionOnWaitModerator(Bundle msg);

    void onConnectionOnFailure(Bundle msg);

    void onConnectionOnError(Bundle msg);

    void onConnectedOnSuccessPreCall(MainService service, Bundle msg);

    void onReconnectedOnSuccessPreCall(MainService service, Bundle msg);

    void onConnectionOnWaitModeratorPreCall(MainService service, Bundle msg);

    void onConnectionOnFailurePreCall(MainService service, Bundle msg);

    void onConnectionOnErrorPreCall(MainService service, Bundle msg);
}
