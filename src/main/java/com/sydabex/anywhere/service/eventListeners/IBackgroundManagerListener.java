/*
 * Receives background manager events through MainServiceController: each PreCall runs
 * synchronously on the raising thread with the service, and its plain twin runs later on the main
 * thread.
 */
package com.sydabex.anywhere.service.eventListeners;

import android.os.Bundle;

import com.sydabex.anywhere.service.IMainServiceListenerBase;
import com.sydabex.anywhere.service.MainService;

/**
 * The background manager: started, stopped, and the app going to the foreground or the background.
 */
public interface IBackgroundManagerListener extends IMainServiceListenerBase {

    /**
     * Found by reflection from the event's method name and parameter types. A mismatch fails the
     * lookup, which is only logged.
     */
    void onBackgroundManagerStartedPreCall(MainService service, Bundle data);

    void onBackgroundManagerStarted(Bundle data);

    void onBackgroundManagerStoppedPreCall(MainService service, Bundle data);

    void onBackgroundManagerStopped(Bundle data);

    void onBackgroundManagerOnForegroundPreCall(MainService service, Bundle data);

    void onBackgroundManagerOnForeground(Bundle data);

    void onBackgroundManagerOnBackgroundPreCall(MainService service, Bundle data);

    void onBackgroundManagerOnBackground(Bundle data);
}
