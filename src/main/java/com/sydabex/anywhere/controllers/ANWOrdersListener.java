/*
 * Declares the callbacks a screen implements to follow a conference: login outcomes, rights and
 * recording, chat, document sharing, transfers, video and VoIP. It holds no state.
 */
package com.sydabex.anywhere.controllers;

import android.graphics.Bitmap;

import com.sydabex.anywhere.models.ANWAnnotation;
import com.sydabex.anywhere.models.ANWChatRights;

/**
 * The orders that ANWController hands on to the screens, each on the thread that raised it.
 */
public interface ANWOrdersListener {

    void androidAppStopped();

    void compatibilityCheckedError(String error);

    void loginResultBadCredentials();

    void loginResultConferenceNotOpened();

    void loginResultConnectionProblem();

    void conferenceRightsUpdated(ANWChatRights chatRights, int viewingRights, boolean disableDialOut);

    void conferenceRecordingStateUpdated(int recordingState, int recordingType);

    /**
     * Sender, text, a private counterpart's id and name, then three flags: callers must keep this
     * order, since several arguments share the types String and boolean.
     */
    void chatNewMessage(String userID, String chatMessage, String privateUserId, String privateUserName,
                        boolean fromMe, boolean privateBroadcast, boolean publicBroadcast);

    void chatPrivate(String userID, String recipientId, String recipient2Id, boolean toModerators,
                     boolean toPresenters);

    void chatClearMessages();

    void closeOpenedItems();

    void closeActionsViews();

    void documentSharingSlideChanged();

    void documentSharingThumbnailAdded();

    void documentSharingThumbnailUpdated();

    void documentSharingAnnotationAdded(ANWAnnotation annotation, boolean ownAnnotation);

    void documentSharingAnnotationDeleted(String annotationID, String contentID);

    /**
     * Pairs with requestFinish, which takes the same isUpload flag to tell an upload from a
     * download.
     */
    void requestProgress(int progress, int contentLength, boolean isUpload);

    void requestFinish(boolean isUpload);

    void showJoinCall();

    void showRecording();

    void getNextScriptSet();

    void cameraPreviewCallback(Bitmap bitmap);

    /**
     * All eleven arguments are Strings, sizes and rates included, so the implementer parses them,
     * and only their order tells them apart.
     */
    void videoStart(String userID, String protocole, String serverAddr, String tokenID, String extraOptions,
                    String mainSpeakerBandwidth, String secondarySpeakersBandwidth, String hiddenUsersBandwidth,
                    String framesPerSecond, String width, String height);

    /**
     * imageLate is a boxed Boolean, so it can be null and unboxing it would then throw.
     */
    void videoPicture(String userID, ImageController.BitmapWithKey image, Boolean imageLate);

    void videoPause(String userID);

    void videoStopped(String userID);

    void voipStart(String userID, String protocol, String server, String token, String serverID);

    void voipDisconnected();
}
