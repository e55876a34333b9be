/*
 * Queues in-app toast messages and caps how many are shown at once: three in the foreground and
 * one while the app is in the background. Messages past the cap wait in a FIFO list. When a
 * visible message is clicked, expires or is swiped away, the oldest waiting message is promoted.
 * Registered listeners are told to redraw through onPostNewMessage or onRemoveMessage. Both lists
 * are changed only while holding sharedLock. The controller also subscribes to service events and
 * turns recording updates into recording toasts.
 */
package com.sydabex.vision.controllers;

import android.app.Service;
import android.os.Bundle;
import android.os.Handler;

import com.sydabex.common.tools.Utils;
import com.sydabex.vision.R;
import com.sydabex.vision.models.toast.VisionToastMessage;
import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainServiceController;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

public class VisionToastController implements IMainServiceListenerBase {

    private static final String TAG = VisionToastController.class.getSimpleName();

    private static VisionToastController instance = null;
    /**
     * Static lock shared by every method that changes listVisibleMessage or listWaitingMessage.
     */
    private static Object sharedLock = new Object();
    private static final int MAX_VISIBLE_MESSAGE_BACKGROUND = 1;
    private static final int MAX_VISIBLE_MESSAGE = 3;

    private ArrayList<VisionToastMessage> listVisibleMessage = new ArrayList<VisionToastMessage>();
    private ArrayList<VisionToastMessage> listWaitingMessage = new ArrayList<VisionToastMessage>();

    private VisionToastController() {

    }

    public static VisionToastController getInstance() {
        if (instance == null) {
            // Created on first use and registered with the main service controller at the same
            // time, so onEventReceived starts getting events.
            instance = new VisionToastController();
            MainServiceController.getInstance().addServiceListener(instance, true);
        }
        return instance;
    }

    private ArrayList<VisionToastControllerListener> mListenerList = new ArrayList<>();
    public void addListener(VisionToastControllerListener listener) {
        if (!mListenerList.contains(listener)) {
            mListenerList.add(listener);
        }
    }

    public void removeListener(VisionToastControllerListener listener) {
        mListenerList.remove(listener);
    }

    public void postMessage(VisionToastMessage message) {
        // The cap is read once, outside the lock. Example: in the background with one message
        // visible, 1 < 1 is false, so a new message goes to the waiting list.
        int availableMessage = VisionBackgroundController.getInstance().isInBackground() ? MAX_VISIBLE_MESSAGE_BACKGROUND : MAX_VISIBLE_MESSAGE;

        synchronized (sharedLock) {
            if (listVisibleMessage.size() < availableMessage) {
                listVisibleMessage.add(message);
                onPostNewMessage();
            } else {
                listWaitingMessage.add(message);
            }
        }
    }

    private void onPostNewMessage() {
        for (VisionToastControllerListener l : mListenerList) {
            if (l != null) {
                l.onPostNewMessage();
            }
        }
    }

    private void onRemoveMessage(boolean refreshAction, int indexDeletedItem) {
        for (VisionToastControllerListener l : mListenerList) {
            if (l != null) {
                l.onRemoveMessage(refreshAction, indexDeletedItem);
            }
        }
    }

    public ArrayList<VisionToastMessage> getListVisibleMessage() {
        // Returns the live list that the controller changes, not a copy, so listeners see the
        // current visible set when notified.
        return listVisibleMessage;
    }

    public void onClickMessage(VisionToastMessage visionToastMessage) {
        synchronized (sharedLock) {
            int indexDeleted = listVisibleMessage.indexOf(visionToastMessage);
            listVisibleMessage.remove(visionToastMessage);
            try {
                // Pauses 400 ms while still holding the lock, before promoting a waiting message.
                // Other posts and removals block for that time.
                Thread.sleep(400);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (listWaitingMessage.size() > 0) {
                listVisibleMessage.add(listWaitingMessage.remove(0));
            }
            // Listeners get a post notification even when nothing was promoted, which makes them
            // redraw after the click.
            onPostNewMessage();

            //Call the action block
            if (visionToastMessage.getmActionBlock() != null) {
                // The action block runs last, still inside the lock, after the visible list has
                // been updated.
                visionToastMessage.getmActionBlock().run();
            }
        }
    }

    public void onSelfDestruct(VisionToastMessage visionToastMessage) {
        synchronized (sharedLock) {
            int indexDeleted = listVisibleMessage.indexOf(visionToastMessage);
            listVisibleMessage.remove(visionToastMessage);
            if (listWaitingMessage.size() > 0) {
                listVisibleMessage.add(listWaitingMessage.remove(0));
                // With a promoted message, listeners get the refresh flag set and a fixed index of
                // 2 instead of the removed message's index.
                onRemoveMessage(true, 2);
            } else onRemoveMessage(false, indexDeleted);
        }
    }

    /**
     * With a waiting message, listeners first get a removal at the swiped index and then a
     * new-post notification. Without one, the swiped index is reported.
     */
    public void onSwipeDestruct(VisionToastMessage visionToastMessage) {
        synchronized (sharedLock) {
            int indexDeleted = listVisibleMessage.indexOf(visionToastMessage);
            listVisibleMessage.remove(visionToastMessage);
            if (listWaitingMessage.size() > 0) {
                onRemoveMessage(false, indexDeleted);
                // The promoted message is appended to the end of the visible list, after the
                // removal notice has gone out.
                listVisibleMessage.add(listWaitingMessage.remove(0));
                onPostNewMessage();
            } else onRemoveMessage(false, indexDeleted);
        }
    }

    public void flushWaitingMessage(VisionToastMessage.VisionToastMessageType type) {
        synchronized (sharedLock) {
            ArrayList<VisionToastMessage> listToRemove = new ArrayList();
            // Matches are collected first and removed afterwards, because removing during the
            // for-each loop would throw ConcurrentModificationException. Visible messages are
            // never touched.
            for (VisionToastMessage visionMessage : listWaitingMessage) {
                if (visionMessage.getType() == type) {
                    listToRemove.add(visionMessage);
                }
            }
            listWaitingMessage.removeAll(listToRemove);
        }
    }

    @Subscribe
    public void onEventReceived(MainServiceController.CustomEvent event) {
        switch (event.getType()) {
            case CONFERENCE_RECORDING_UPDATED: {
                Bundle bundle = event.getBundle();

                Service service= MainServiceController.getInstance().getServiceInstance();
                String message = "";

                //Error case
                if (((bundle.get("locked") != null && (boolean) bundle.get("locked"))
                        || (bundle.get("interrupted") != null && (boolean) bundle.get("interrupted"))
                        || (bundle.get("failed") != null && (boolean) bundle.get("failed")))
                        &&
                        bundle.get("recording") != null && !(boolean)bundle.get("recording")) {

                    //Locked
                    message = service.getString(R.string.vision_recording_cannot_be_started);

                    //Interrupted
                    if (Boolean.TRUE.equals(bundle.get("interrupted"))) {
                        // The checks run in order, so a later true flag overwrites an earlier
                        // text. Example: with interrupted and failed both true, the final text is
                        // "Recording failed".
                        message = service.getString(R.string.vision_recording_interrupted);
                    }

                    //Failed
                    if (Boolean.TRUE.equals(bundle.get("failed"))) {
                        message = "Recording failed";
                    }
                }

                //Recording in progress case
                else if (bundle.get("now") != null && (boolean) bundle.get("now")) {
                    // The start or stop text comes from the conference's current recording state,
                    // not from the bundle.
                    if (VisionConferenceController.getInstance().getConference().isRecordingState()) {
                        message = service.getString(R.string.recording_start);
                    } else {
                        message = service.getString(R.string.recording_stop);
                    }

                }
                // An empty message means neither branch matched, and then no toast is posted.
                if (!Utils.isEmpty(message)) {
                    postMessage(new VisionToastMessage(VisionToastMessage.VisionToastMessageType.TM_RECORDING,
                            service.getString(R.string.dialog_recording_title),
                            message, null));
                }
            }

        }
    }

    public interface VisionToastControllerListener {
        void onPostNewMessage();
        void onRemoveMessage(boolean refresh_all, int indexDeletedItem);
    }
}
