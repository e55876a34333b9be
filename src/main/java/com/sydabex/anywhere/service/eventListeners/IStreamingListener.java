/*
 * Receives streaming events through MainServiceController: the PreCall runs first on the raising
 * thread with the service, then the plain method runs on the main thread.
 */
package com.sydabex.anywhere.service.eventListeners;

import android.os.Bundle;

import com.sydabex.anywhere.service.IMainServiceListenerBase;
import com.sydabex.anywhere.service.MainService;

/**
 * The pull loop with the conference server: started, refreshed, stopped, waiting for the network, reconnecting, session over.
 */
public interface IStreamingListener extends IMainServiceListenerBase {

    void onStreamingStartPreCall(MainService service, Bundle data);

    void onStreamingStart(Bundle data);

    void onStreamingStopPreCall(MainService service, Bundle data);

    void onStreamingStop(Bundle data);

    void onStreamingWaitReconnectionPreCall(MainService service, Bundle data);

    void onStreamingWaitReconnection(Bundle data);

    void onStreamingRequestReconnectionPreCall(MainService service, Bundle data);

    void onStreamingRequestReconnection(Bundle data);

    /**
     * These four methods have empty defaults, so a listener may leave them out. The reflective
     * lookup on the interface still finds them and calls the empty body.
     */
    default void onStreamingRefreshPreCall(MainService service, Bundle data) {
    }

    default void onStreamingRefresh(Bundle data) {
    }

    default void onStreamingSessionIsOverPreCall(MainService service, Bundle data) {
    }

    default void onStreamingSessionIsOver(Bundle data) {
    }
}
