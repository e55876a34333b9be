/*
 * Receives popup events through MainServiceController: each PreCall runs synchronously on the
 * raising thread, and its plain twin runs later on the main thread with the broadcast's extras.
 */
package com.sydabex.anywhere.service.eventListeners;

import android.os.Bundle;

import com.sydabex.anywhere.service.IMainServiceListenerBase;
import com.sydabex.anywhere.service.MainService;

/**
 * The popups shown over every screen.
 */
public interface IPopupListener extends IMainServiceListenerBase {

    void onPopupDisplayGlobalMessagePreCall(MainService service, Bundle data);

    void onPopupDisplayGlobalMessage(Bundle data);

    void onPopupCloseGlobalMessagePreCall(MainService service, Bundle data);

    void onPopupCloseGlobalMessage(Bundle data);

    void onPopupCallbackGlobalPopupPreCall(MainService service, Bundle data);

    void onPopupCallbackGlobalPopup(Bundle data);
}
