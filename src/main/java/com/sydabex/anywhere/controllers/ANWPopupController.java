/*
 * Raises the chosen message type's int value as a service event; with no running service the
 * request is only logged and dropped.
 */
package com.sydabex.anywhere.controllers;

import android.os.Bundle;

import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.common.util.ANWDebug;

/**
 * The conference-wide messages: a controller asks for one and the screens in front hear of it as
 * POPUP_DISPLAY_GLOBAL_MESSAGE, with the message type's value under "messageType".
 */
public class ANWPopupController {
    private static final String TAG = ANWPopupController.class.getSimpleName();

    /**
     * The int values are what travel in the event bundle, and getMessageTypeFromValue turns them
     * back, so each value must stay unique.
     */
    public enum MessageType {
        NULL(0),
        MESSAGETYPE_GOT_DISCONNECTED(1),
        MESSAGETYPE_CONNECTION_LOST(2);

        private final int value;

        MessageType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * NULL for an unknown value.
         */
        public static MessageType getMessageTypeFromValue(int value) {
            // A linear scan returning the first match: 2 gives MESSAGETYPE_CONNECTION_LOST, and 7
            // falls through to NULL.
            for (MessageType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return NULL;
        }
    }

    private static class LazyHolder {
        static final ANWPopupController INSTANCE = new ANWPopupController();
    }

    public static ANWPopupController getInstance() {
        return LazyHolder.INSTANCE;
    }

    public void displayGlobalPopup(MessageType messageType) {
        MainService service = MainServiceController.getInstance().getServiceInstance();
        if (service == null) {
            ANWDebug.log(TAG, "No service to show " + messageType, ANWDebug.eSeverityType.WARN);
            return;
        }
        Bundle bundle = new Bundle();
        // The int is boxed and stored as a Serializable, so a receiver gets an Integer back under
        // this key, not the enum.
        bundle.putSerializable("messageType", messageType.getValue());
        service.raiseEvent(ANWMainServiceCallback.POPUP_DISPLAY_GLOBAL_MESSAGE, bundle);
    }
}
