package com.sydabex.anywhere.controllers;

import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceController;

/**
 * Where an OutOfMemoryError caught while decoding pictures ends: the app share frames are dropped
 * (ANWController.manageOutOfMemoryError) and the screens hear of it (OUT_OF_MEMORY).
 */
public class ANWMemoryController {

    private static class LazyHolder {
        static final ANWMemoryController INSTANCE = new ANWMemoryController();
    }

    public static ANWMemoryController getInstance() {
        return LazyHolder.INSTANCE;
    }

    public void outOfMemoryError(OutOfMemoryError error) {
        ANWController.getInstance().manageOutOfMemoryError(null, error);
        MainService service = MainServiceController.getInstance().getServiceInstance();
        if (service != null) {
            service.raiseEvent(ANWMainServiceCallback.OUT_OF_MEMORY);
        }
    }
}
