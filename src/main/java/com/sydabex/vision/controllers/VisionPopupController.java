/*
 * Carries popup requests, closings and button presses as Bundles to MainService.raiseEvent, always
 * keyed by "messageType" holding the int value of a MessageType. It also keeps a locked list of
 * the dialogs that register through popupOpened and popupClosed, so that closeGlobalPopup can hide
 * them directly. The dialogs themselves are built on the activity's UI thread, with one branch per
 * message type. Without a running service, each event is only logged and goes nowhere.
 */
package com.sydabex.vision.controllers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.FragmentActivityBase;
import com.sydabex.vision.components.MessageDialogFragment;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;

import java.util.ArrayList;

/**
 * The conference-wide popups. A controller asks for one (displayGlobalPopup), the screen in front
 * shows it (createPopupMessage), and the button the user presses comes back to the listeners as
 * POPUP_CALLBACK_GLOBAL_POPUP, with the message type, its parameter and the id of the button.
 */
public class VisionPopupController {
    private static final String TAG = VisionPopupController.class.getSimpleName();

    /**
     * The int values, not the names, travel in the event bundles, and getMessageTypeFromValue
     * turns them back, so sender and receiver must agree on each number.
     */
    public enum MessageType {
        NULL(0),
        MESSAGETYPE_GOT_DISCONNECTED(1),
        MESSAGETYPE_CONNECTION_LOST(2),
        MESSAGETYPE_HARD_PRIVACY_MODE(3),
        MESSAGETYPE_KICK_USER_CONFIRMATION(4),
        MESSAGETYPE_WAIT_LOW_CONSUMPTION(5);

        private final int value;

        MessageType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unknown value yields NULL.
         */
        public static MessageType getMessageTypeFromValue(int value) {
            // Linear search over the constants: for example, 3 gives MESSAGETYPE_HARD_PRIVACY_MODE
            // and 9 gives NULL.
            for (MessageType type : MessageType.values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return NULL;
        }
    }

    private static class LazyHolder {
        static final VisionPopupController INSTANCE = new VisionPopupController();
    }

    public static VisionPopupController getInstance() {
        return LazyHolder.INSTANCE;
    }

    /** The popups of a message type that are on screen, closed by closeGlobalPopup. */
    private final ArrayList<MessageDialogFragment> mOpenedPopups = new ArrayList<>();

    public void displayGlobalPopup(MessageType messageType) {
        // The bundle still carries a "parameter" key, with a null value.
        displayGlobalPopup(messageType, null);
    }

    public void displayGlobalPopup(MessageType messageType, String parameter) {
        Bundle bundle = new Bundle();
        // The int is autoboxed to an Integer, which is what receivers read back before mapping it
        // with getMessageTypeFromValue.
        bundle.putSerializable("messageType", messageType.getValue());
        bundle.putSerializable("parameter", parameter);
        raiseEvent(VisionMainServiceCallback.POPUP_DISPLAY_GLOBAL_MESSAGE, bundle);
    }

    public void closeGlobalPopup(final MessageType messageType) {
        // Hiding touches views, so it is posted to the main looper. It runs on a later main-thread
        // turn, which means the close event below is raised before the popups are hidden.
        new Handler(Looper.getMainLooper()).post(() -> {
            MessageDialogFragment[] popups;
            synchronized (mOpenedPopups) {
                // Iterating a snapshot lets popupOpened and popupClosed change the list during the
                // loop without a ConcurrentModificationException.
                popups = mOpenedPopups.toArray(new MessageDialogFragment[0]);
            }
            for (MessageDialogFragment popup : popups) {
                // Only popups of the requested type are hidden; all others stay on screen.
                if (popup.getMessageType() == messageType) {
                    popup.hide();
                }
            }
        });

        Bundle bundle = new Bundle();
        bundle.putSerializable("messageType", messageType.getValue());
        raiseEvent(VisionMainServiceCallback.POPUP_CLOSE_GLOBAL_MESSAGE, bundle);
    }

    /**
     * Shows the popup of a message type on the given screen; the kick confirmation has a cancel
     * button, the other popups only their OK button.
     */
    public void createPopupMessage(FragmentActivityBase activity, MessageType messageType, String parameter) {
        // The close button is shown only for the kick confirmation.
        createPopupMessage(activity, messageType, parameter, messageType == MessageType.MESSAGETYPE_KICK_USER_CONFIRMATION);
    }

    public void createPopupMessage(FragmentActivityBase activity, MessageType messageType, boolean showCloseButton) {
        // Passes no parameter, and the caller decides on the close button.
        createPopupMessage(activity, messageType, null, showCloseButton);
    }

    private void createPopupMessage(final FragmentActivityBase activity, final MessageType messageType, final String parameter, final boolean showCloseButton) {
        // runOnUiThread runs the block at once if already on the UI thread, and posts it
        // otherwise.
        activity.runOnUiThread(() -> {
            try {
                switch (messageType) {
                    // This type uses the activity's own dialog, so the parameter and
                    // showCloseButton are not used.
                    case MESSAGETYPE_WAIT_LOW_CONSUMPTION:
                        activity.showWaitLowConsumptionModeDialogFragment();
                        break;
                    case MESSAGETYPE_GOT_DISCONNECTED:
                        show(activity, messageType, parameter, R.string.vision_popup_got_disconnected_title,
                                activity.getString(R.string.vision_popup_got_disconnected_message), R.string.common_popup_ok, showCloseButton);
                        break;
                    case MESSAGETYPE_CONNECTION_LOST:
                        // The connection-lost and hard-privacy popups label their confirm button
                        // as leave rather than OK.
                        show(activity, messageType, parameter, R.string.vision_popup_connection_lost_title,
                                activity.getString(R.string.vision_popup_connection_lost_message), R.string.vision_popup_leave, showCloseButton);
                        break;
                    case MESSAGETYPE_HARD_PRIVACY_MODE:
                        show(activity, messageType, parameter, R.string.vision_popup_hard_privacy_title,
                                activity.getString(R.string.vision_popup_hard_privacy_message), R.string.vision_popup_leave, showCloseButton);
                        break;
                    case MESSAGETYPE_KICK_USER_CONFIRMATION:
                        // The parameter is taken as a user id; if no user has it, the raw id is
                        // shown in place of the name.
                        VisionUser user = VisionConferenceController.getInstance().getWebUserWithId(parameter);
                        String name = (user != null) ? user.getUserName() : parameter;
                        show(activity, messageType, parameter, R.string.vision_popup_kick_title,
                                activity.getString(R.string.vision_popup_kick_message, name), R.string.vision_popup_kick_button, showCloseButton);
                        break;
                    // NULL and any unhandled type show nothing.
                    default:
                        break;
                }
            } catch (Exception e) {
                // Failures are logged and swallowed, so a popup that cannot be built does not
                // throw out of the UI-thread block.
                ANWDebug.log(TAG, e);
            }
        });
    }

    /**
     * Resolves the string resources and passes the message type and parameter to the dialog; these
     * are the values onPopupButtonClicked reports back.
     */
    private void show(FragmentActivityBase activity, MessageType messageType, String parameter, int titleRes, String message,
                      int okTextRes, boolean showCloseButton) {
        // The message type is the key, so a second request of the same popup does not stack it.
        activity.showMessageDialogFragment(messageType.name(), activity.getString(titleRes), message, showCloseButton,
                messageType, parameter, activity.getString(okTextRes), false);
    }

    /**
     * Called by a popup with a message type when one of its buttons is pressed.
     */
    public void onPopupButtonClicked(MessageType messageType, String parameter, int buttonId) {
        // Same keys as the display request, plus "buttonId", so listeners can tell which popup and
        // which button was pressed.
        Bundle bundle = new Bundle();
        bundle.putSerializable("messageType", messageType.getValue());
        bundle.putSerializable("parameter", parameter);
        bundle.putSerializable("buttonId", buttonId);
        raiseEvent(VisionMainServiceCallback.POPUP_CALLBACK_GLOBAL_POPUP, bundle);
    }

    /**
     * A popup that never registers here is never found by closeGlobalPopup.
     */
    public void popupOpened(MessageDialogFragment popup) {
        synchronized (mOpenedPopups) {
            mOpenedPopups.add(popup);
        }
    }

    public void popupClosed(MessageDialogFragment popup) {
        synchronized (mOpenedPopups) {
            // Removal uses equals; removing a popup that is not in the list does nothing.
            mOpenedPopups.remove(popup);
        }
    }

    private void raiseEvent(VisionMainServiceCallback callback, Bundle bundle) {
        // The service is looked up on every call, so events raised after it stops are dropped with
        // a warning.
        MainService service = MainServiceController.getInstance().getServiceInstance();
        if (service != null) {
            service.raiseEvent(callback, bundle);
        } else {
            ANWDebug.log(TAG, "No vision service to raise " + callback, ANWDebug.eSeverityType.WARN);
        }
    }
}
