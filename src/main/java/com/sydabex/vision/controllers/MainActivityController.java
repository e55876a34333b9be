/*
 * A process-wide singleton, built on the first getInstance through the holder class, keeps public
 * flags that screens read and write directly; initialize puts them back. The ask, toggle and
 * change methods hand a command to MainServiceController.execute. It comes back to
 * handleCommandFromService, which raises the matching callback on the service. The dialog and
 * low-consumption methods raise their callback at once instead, and drop it while no service
 * exists. The Activity and Context parameters are not used.
 */
package com.sydabex.vision.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.sydabex.vision.service.IControllerUsedByVisionService;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;
import com.sydabex.vision.service.VisionServiceCommands;

/**
 * The state of the conference screen that outlives its activity (fullscreen, chat open, self view
 * shown, carousel page), and the requests of its parts to one another: each request goes through
 * the service thread as a VisionServiceCommands and comes back to the listeners as the matching
 * MAIN_ACTIVITY_* callback.
 */
public class MainActivityController implements IControllerUsedByVisionService {

    private static class LazyHolder {
        static final MainActivityController INSTANCE = new MainActivityController();
    }

    public static MainActivityController getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Set by initialize and never cleared here, so it tells whether any conference has set up the
     * screen state yet.
     */
    public boolean initialized = false;
    public boolean alreadyRotatedOnce = false;
    public int currentModeInCarousel = 0;
    public boolean isFullscreen = false;
    public boolean isPublicChatOpened = false;
    public boolean isSelfviewVisible = true;
    /**
     * Set by initCameraError and cleared only by initialize, so it stays true for the rest of the
     * conference.
     */
    private boolean mInitCameraError = false;

    /**
     * Puts the screen state back as it is when a conference starts.
     */
    public void initialize() {
        alreadyRotatedOnce = false;
        currentModeInCarousel = 0;
        isFullscreen = false;
        isPublicChatOpened = false;
        isSelfviewVisible = true;
        mInitCameraError = false;
        initialized = true;
    }

    public void askDisconnection(Activity activity) {
        execute(VisionServiceCommands.MAIN_ACTIVITY_ASK_DISCONNECTION, null);
    }

    public void askCloseChat(Context context) {
        execute(VisionServiceCommands.MAIN_ACTIVITY_ASK_CLOSE_CHAT, null);
    }

    public void toggleParticipantsView(Activity activity) {
        execute(VisionServiceCommands.MAIN_ACTIVITY_TOGGLE_PARTICIPANTS_VIEW, null);
    }

    public void changeMode(Context context, int mode) {
        execute(VisionServiceCommands.MAIN_ACTIVITY_CHANGE_MODE, mode);
    }

    /**
     * @param alpha 100 on the video page, 0 on the app share page
     */
    public void changeModeScroll(Context context, int alpha) {
        execute(VisionServiceCommands.MAIN_ACTIVITY_CHANGE_MODE_SCROLL, alpha);
    }

    public void initCameraError(Activity activity) {
        // The flag is set before the command is handed on, so a listener reacting to the callback
        // already sees isInitCameraError as true.
        mInitCameraError = true;
        execute(VisionServiceCommands.MAIN_ACTIVITY_INIT_CAMERA_ERROR, null);
    }

    public boolean isInitCameraError() {
        return mInitCameraError;
    }

    public void dialogFragmentOpened(Activity activity) {
        // Raised directly rather than through execute, so this event skips
        // handleCommandFromService.
        raiseEvent(VisionMainServiceCallback.MAIN_ACTIVITY_DIALOG_OPENED, null);
    }

    public void dialogFragmentClosed(Activity activity) {
        raiseEvent(VisionMainServiceCallback.MAIN_ACTIVITY_DIALOG_CLOSED, null);
    }

    public void askOpenCloseLowConsumptionConfirmLayout(boolean open) {
        Bundle bundle = new Bundle();
        // The open or close choice travels under the key OPEN.
        bundle.putBoolean("OPEN", open);
        raiseEvent(VisionMainServiceCallback.MAIN_ACTIVITY_ASK_OPEN_CLOSE_LOW_CONSUMPTION_CONFIRM, bundle);
    }

    @Override
    public void handleCommandFromService(MainService service, VisionServiceCommands command, Object obj, int param1, int param2) {
        // A new bundle is made on each call. Only the mode and scroll cases fill it; the other
        // cases raise their callback without it.
        Bundle bundle = new Bundle();
        switch (command) {
            case MAIN_ACTIVITY_ASK_DISCONNECTION:
                service.raiseEvent(VisionMainServiceCallback.MAIN_ACTIVITY_ASK_DISCONNECTION_CALLBACK);
                break;
            case MAIN_ACTIVITY_TOGGLE_PARTICIPANTS_VIEW:
                service.raiseEvent(VisionMainServiceCallback.MAIN_ACTIVITY_TOGGLE_PARTICIPANTS_VIEW_CALLBACK);
                break;
            case MAIN_ACTIVITY_SELFVIEW_LOADED:
                // This case goes through MainServiceController with a null bundle rather than
                // through the service passed in.
                MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.MAIN_ACTIVITY_SELFVIEW_LOADED_CALLBACK, null);
                break;
            case MAIN_ACTIVITY_CHANGE_MODE:
                // obj must be the Integer boxed by changeMode. For example, changeMode(context, 2)
                // arrives here as obj 2 and is raised with mode 2. A null or another type would
                // throw here.
                bundle.putInt("mode", (Integer) obj);
                service.raiseEvent(VisionMainServiceCallback.MAIN_ACTIVITY_TOGGLE_CHANGE_MODE_CALLBACK, bundle);
                break;
            case MAIN_ACTIVITY_CHANGE_MODE_SCROLL:
                bundle.putInt("alpha", (Integer) obj);
                service.raiseEvent(VisionMainServiceCallback.MAIN_ACTIVITY_TOGGLE_CHANGE_MODE_SCROLL_CALLBACK, bundle);
                break;
            case MAIN_ACTIVITY_INIT_CAMERA_ERROR:
                service.raiseEvent(VisionMainServiceCallback.MAIN_ACTIVITY_INIT_CAMERA_ERROR_CALLBACK);
                break;
            case MAIN_ACTIVITY_ASK_CLOSE_CHAT:
                service.raiseEvent(VisionMainServiceCallback.MAIN_ACTIVITY_ASK_CLOSE_CHAT_CALLBACK);
                break;
            case MAIN_ACTIVITY_ASK_OPEN_CHAT:
                service.raiseEvent(VisionMainServiceCallback.MAIN_ACTIVITY_ASK_OPEN_CHAT_CALLBACK);
                break;
            // Any other command is ignored.
            default:
                break;
        }
    }

    private void execute(VisionServiceCommands command, Object obj) {
        // Only hands the command off; the callback comes from handleCommandFromService.
        MainServiceController.getInstance().execute(command, obj);
    }

    private void raiseEvent(VisionMainServiceCallback callback, Bundle bundle) {
        // With no running service, the event is dropped without error.
        MainService service = MainServiceController.getInstance().getServiceInstance();
        if (service != null) {
            service.raiseEvent(callback, bundle);
        }
    }
}
