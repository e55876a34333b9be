package com.sydabex.anywhere.service.eventListeners;

import android.os.Bundle;

import com.sydabex.anywhere.service.IMainServiceListenerBase;
import com.sydabex.anywhere.service.MainService;

/**
 * A property of a user changed; a user's changes are complete.
 */
public interface IUserListener extends IMainServiceListenerBase {

    void onUserPropertyChangePreCall(MainService service, Bundle data);

    void onUserPropertyChange(Bundle data);

    void onUserUpdatedPreCall(MainService service, Bundle data);

    void onUserUpdated(Bundle data);
}
