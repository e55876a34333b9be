package com.sydabex.vision.controllers;

import android.net.Uri;
import android.os.Bundle;

import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;

/**
 * The application share of the conference, as the server announces it (startSharing /
 * stopSharing in the pull). Its source URL names the host and stream of the frames; the copy
 * sent to the sharer also carries the instance and the token that allow it to push frames, so a
 * share with a token is mine.
 */
public class VisionAppShareController {
    private static final String TAG = VisionAppShareController.class.getSimpleName();

    private static class LazyHolder {
        static final VisionAppShareController INSTANCE = new VisionAppShareController();
    }

    public static VisionAppShareController getInstance() {
        return LazyHolder.INSTANCE;
    }

    private boolean mRunning = false;
    private String mServerUrl;
    private String mStreamId;
    private String mInstanceId;
    private String mToken;

    public void startAppShare(String documentId, String thumbnailId, String sourceUrl, String title, String publisherName) {
        Uri source = Uri.parse(sourceUrl);
        synchronized (this) {
            mServerUrl = source.getEncodedAuthority();
            mStreamId = source.getQueryParameter("streamId");
            mInstanceId = source.getQueryParameter("instanceId");
            mToken = source.getQueryParameter("sharerToken");
            mRunning = true;
        }

        ANWDebug.log(TAG, "App share started by " + publisherName + (isMyAppShare() ? " (mine)" : ""));
        Bundle bundle = new Bundle();
        bundle.putString("documentId", documentId);
        bundle.putString("title", title);
        raiseEvent(VisionMainServiceCallback.APPSHARE_STARTED, bundle);
    }

    public void stopAppShare() {
        synchronized (this) {
            if (!mRunning) {
                return;
            }
            mRunning = false;
        }
        raiseEvent(VisionMainServiceCallback.APPSHARE_STOPPED, new Bundle());
    }

    public synchronized boolean isRunning() {
        return mRunning;
    }

    public synchronized boolean isMyAppShare() {
        return mRunning && mToken != null && !mToken.isEmpty();
    }

    public synchronized boolean isRunningFromOther() {
        return mRunning && !isMyAppShare();
    }

    /** Host (and port) of the frames, without the scheme. */
    public synchronized String getServerUrl() {
        return mServerUrl;
    }

    public synchronized String getStreamId() {
        return mStreamId;
    }

    public synchronized String getToken() {
        return mToken;
    }

    public synchronized String getInstanceId() {
        return mInstanceId;
    }

    /**
     * The web user id of the one who shares, when that is me; the server names another sharer
     * only by its display name.
     */
    public synchronized String getPresenterId() {
        VisionConference conference = VisionConferenceController.getInstance().getConference();
        if (!isMyAppShare() || conference == null) {
            return null;
        }
        return conference.getMyWebUserId();
    }

    private void raiseEvent(VisionMainServiceCallback callback, Bundle bundle) {
        MainService service = MainServiceController.getInstance().getServiceInstance();
        if (service != null) {
            service.raiseEvent(callback, bundle);
        }
    }
}
