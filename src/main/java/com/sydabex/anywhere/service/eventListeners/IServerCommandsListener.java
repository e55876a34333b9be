/*
 * Gets the success or failure of a server action twice: first the PreCall, synchronously with the
 * service on the raising thread, then the plain method on the main thread.
 */
package com.sydabex.anywhere.service.eventListeners;

import android.os.Bundle;

import com.sydabex.anywhere.service.IMainServiceListenerBase;
import com.sydabex.anywhere.service.MainService;

/**
 * The answer to an action posted to the conference server.
 */
public interface IServerCommandsListener extends IMainServiceListenerBase {

    void onServerCommandActionOnSuccessPreCall(MainService service, Bundle data);

    void onServerCommandActionOnSuccess(Bundle data);

    void onServerCommandActionOnFailedPreCall(MainService service, Bundle data);

    void onServerCommandActionOnFailed(Bundle data);
}
