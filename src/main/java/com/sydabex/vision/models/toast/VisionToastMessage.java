package com.sydabex.vision.models.toast;

import com.sydabex.vision.controllers.VisionToastController;

/**
 * A message of the in-app toast list (VisionToastController): its kind, title and text, and the
 * action run when the user taps it.
 */
public class VisionToastMessage {

    public enum VisionToastMessageType {
        TM_RECORDING,
        TM_LOW_BANDWIDTH
    }

    private final VisionToastMessageType mType;
    private final String mTitle;
    private final String mMessage;
    private final Runnable mActionBlock;

    public VisionToastMessage(VisionToastMessageType type, String title, String message, Runnable actionBlock) {
        mType = type;
        mTitle = title;
        mMessage = message;
        mActionBlock = actionBlock;
    }

    public VisionToastMessageType getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    public Runnable getmActionBlock() {
        return mActionBlock;
    }

    /**
     * The user swiped the message away.
     */
    public void destruct() {
        VisionToastController.getInstance().onSwipeDestruct(this);
    }
}
