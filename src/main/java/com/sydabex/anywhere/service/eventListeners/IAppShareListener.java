package com.sydabex.anywhere.service.eventListeners;

import android.os.Bundle;

import com.sydabex.anywhere.service.IMainServiceListenerBase;
import com.sydabex.anywhere.service.MainService;

/**
 * An application share: started, stopped, the cursor moved, a frame arrived (the PreCall gets the
 * frame), the view must be updated (the PreCall gets the share's data).
 */
public interface IAppShareListener extends IMainServiceListenerBase {

    void onAppShareStartedPreCall(MainService service, Bundle data);

    void onAppShareStarted(Bundle data);

    void onAppShareStoppedPreCall(MainService service, Bundle data);

    void onAppShareStopped(Bundle data);

    void onAppShareNewCursorPositionPreCall(MainService service, Bundle data);

    void onAppShareNewCursorPosition(Bundle data);

    void onAppShareNewFramePreCall(MainService service, Bundle data, Object frame);

    void onAppShareNewFrame(Bundle data);

    void onAppShareUpdateViewPreCall(MainService service, Bundle data, Object appShareData);

    void onAppShareUpdateView(Bundle data);

    void onAppShareUpdateCursorOnlyPreCall(MainService service, Bundle data);

    void onAppShareUpdateCursorOnly(Bundle data);
}
