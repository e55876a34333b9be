/*
 * Maps each service event to the listener interface that receives it, the name of its listener
 * method, and whether its PreCall takes an extra object. Only data lives here: getMethod names the
 * main-thread call, getPreCallMethod derives the name of the earlier call, and a null interface
 * marks an event with no listener. Method names are plain strings, so the compiler does not check
 * them, and renaming a method in an interface must be matched here by hand.
 */
package com.sydabex.anywhere.service;

import com.sydabex.anywhere.service.eventListeners.IAppShareListener;
import com.sydabex.anywhere.service.eventListeners.IBackgroundManagerListener;
import com.sydabex.anywhere.service.eventListeners.IConferenceListener;
import com.sydabex.anywhere.service.eventListeners.IConnectionStateListener;
import com.sydabex.anywhere.service.eventListeners.IInvitationListener;
import com.sydabex.anywhere.service.eventListeners.IMemoryListener;
import com.sydabex.anywhere.service.eventListeners.IPopupListener;
import com.sydabex.anywhere.service.eventListeners.ISensorsListener;
import com.sydabex.anywhere.service.eventListeners.IServerCommandsListener;
import com.sydabex.anywhere.service.eventListeners.IStreamingListener;
import com.sydabex.anywhere.service.eventListeners.IUserListener;

/**
 * The events that MainService raises: the listener interface that receives each one and its
 * method name. Listeners get method(Bundle) on the main thread and, first, method + "PreCall"
 * (MainService, Bundle[, Object]) on the raising thread. An event without an interface reaches no
 * listener.
 */
public enum ANWMainServiceCallback {
    // Service
    ERROR(null, "onError"),
    SERVICE_STARTED(null, "onStartService"),
    SERVICE_START_FOREGROUND(null, "onStartForeground"),
    SERVICE_STOPPED(null, "onStopService"),
    SERVICE_STOP_FOREGROUND(null, "onStopForeground"),

    // Connection
    CONNECTION_ON_SUCCESS(null, "onConnectedOnSuccess"),
    CONNECTION_ON_FAILURE(null, "onConnectionOnFailure"),

    // Connection states
    CONNECTION_STATE_ON_CONNECTED(IConnectionStateListener.class, "onConnectionStateOnConnected"),
    /**
     * Several constants share one interface; only the method string tells which of its methods an
     * event calls.
     */
    CONNECTION_STATE_ON_LOST_CONNECTION(IConnectionStateListener.class, "onConnectionStateOnLostConnection"),
    CONNECTION_STATE_ON_RESUMED_CONNECTION(IConnectionStateListener.class, "onConnectionStateOnResumedConnection"),
    CONNECTION_STATE_DISCONNECTED_ON_BEGIN(IConnectionStateListener.class, "onConnectionStateDisconnectedOnBegin"),
    CONNECTION_STATE_DISCONNECTED_ON_END(IConnectionStateListener.class, "onConnectionStateDisconnectedOnEnd"),

    // Server commands
    SERVER_COMMANDS_ACTION_ON_SUCCESS(IServerCommandsListener.class, "onServerCommandActionOnSuccess"),
    SERVER_COMMANDS_ACTION_ON_FAILED(IServerCommandsListener.class, "onServerCommandActionOnFailed"),

    // Streaming
    STREAMING_ON_START(IStreamingListener.class, "onStreamingStart"),
    STREAMING_ON_REFRESH(IStreamingListener.class, "onStreamingRefresh"),
    STREAMING_ON_STOP(IStreamingListener.class, "onStreamingStop"),
    STREAMING_ON_WAIT_RECONNECTION(IStreamingListener.class, "onStreamingWaitReconnection"),
    STREAMING_ON_REQUEST_RECONNECTION(IStreamingListener.class, "onStreamingRequestReconnection"),
    STREAMING_ON_SESSION_IS_OVER(IStreamingListener.class, "onStreamingSessionIsOver"),

    // Background manager
    BACKGROUND_MANAGER_STARTED(IBackgroundManagerListener.class, "onBackgroundManagerStarted"),
    BACKGROUND_MANAGER_STOPPED(IBackgroundManagerListener.class, "onBackgroundManagerStopped"),
    BACKGROUND_MANAGER_ON_BACKGROUND(IBackgroundManagerListener.class, "onBackgroundManagerOnBackground"),
    BACKGROUND_MANAGER_ON_FOREGROUND(IBackgroundManagerListener.class, "onBackgroundManagerOnForeground"),

    // Users
    USER_ON_PROPERTY_CHANGE(IUserListener.class, "onUserPropertyChange"),
    /**
     * Same interface as the line above but a different method, so a listener tells a property
     * change from a general update only by which method runs.
     */
    USER_UPDATED(IUserListener.class, "onUserUpdated"),

    // Conference
    CONFERENCE_CREATED(IConferenceListener.class, "onConferenceCreated"),
    PARTICIPANT_ADDED(IConferenceListener.class, "onParticipantAdded"),
    PARTICIPANT_LEAVE(IConferenceListener.class, "onParticipantLeave"),
    MERGE_USER(IConferenceListener.class, "onMergeUser"),
    PAIRING_CODE_UPDATED(IConferenceListener.class, "onPairingCodeUpdated"),
    CONFERENCE_MUTE_UPDATED(IConferenceListener.class, "onConferenceMuteUpdated"),
    CONFERENCE_LOCK_UPDATED(IConferenceListener.class, "onConferenceLockUpdated"),
    CONFERENCE_RECORDING_UPDATED(IConferenceListener.class, "onConferenceRecordingUpdated"),
    CONFERENCE_ONHOLD_UPDATED(IConferenceListener.class, "onConferenceOnHoldUpdated"),
    /**
     * The method name has an On that the constant's name lacks, so the listener's method must be
     * spelled onConferenceOnPropertyChange.
     */
    CONFERENCE_PROPERTY_CHANGE(IConferenceListener.class, "onConferenceOnPropertyChange"),

    // Application share (the frame and the view update carry an object to the PreCall)
    APPSHARE_STARTED(IAppShareListener.class, "onAppShareStarted"),
    APPSHARE_STOPPED(IAppShareListener.class, "onAppShareStopped"),
    APPSHARE_NEW_CURSOR_POSITION(IAppShareListener.class, "onAppShareNewCursorPosition"),
    /**
     * The trailing true is the only thing that gives a PreCall the extra Object: this event calls
     * onAppShareNewFramePreCall(MainService, Bundle, Object).
     */
    APPSHARE_NEW_FRAME(IAppShareListener.class, "onAppShareNewFrame", true),
    /**
     * The other constant with an object; every constant without the trailing argument goes through
     * the two-argument constructor and gets false.
     */
    APPSHARE_UPDATE_VIEW(IAppShareListener.class, "onAppShareUpdateView", true),
    APPSHARE_UPDATE_CURSOR_ONLY(IAppShareListener.class, "onAppShareUpdateCursorOnly"),

    // Web methods
    WEBMETHOD_CALLED_ON_SUCCESS(null, "onWebMethodCalledOnSuccess"),
    /**
     * Like the service and connection events, web method results have no interface.
     */
    WEBMETHOD_CALLED_ON_FAILED(null, "onWebMethodCalledOnFailed"),

    // Memory
    OUT_OF_MEMORY(IMemoryListener.class, "onOutOfMemory"),

    // Sensors
    SENSORS_ACCELEROMETER(ISensorsListener.class, "onSensorsAccelerometer"),
    SENSORS_PROXIMITY_LOCK_SCREEN(ISensorsListener.class, "onSensorsProximityLockScreen"),
    SENSORS_PROXIMITY_UNLOCK_SCREEN(ISensorsListener.class, "onSensorsProximityUnlockScreen"),

    // Popups
    POPUP_DISPLAY_GLOBAL_MESSAGE(IPopupListener.class, "onPopupDisplayGlobalMessage"),
    POPUP_CLOSE_GLOBAL_MESSAGE(IPopupListener.class, "onPopupCloseGlobalMessage"),
    POPUP_CALLBACK_GLOBAL_POPUP(IPopupListener.class, "onPopupCallbackGlobalPopup"),

    // Invitation
    MAIL_INVITATION_MAIL_READY(IInvitationListener.class, "onInvitationMailReady"),
    /**
     * The semicolon ends the constants; a new event needs one constant here and a method with the
     * matching name in its interface.
     */
    MAIL_INVITATION_LINK_READY(IInvitationListener.class, "onInvitationLinkReady");

    /**
     * Null for ERROR and for the service, connection and web method events: the nine constants
     * built with a null first argument.
     */
    private final Class<? extends IMainServiceListenerBase> mInterfaceType;
    private final String mMethod;
    private final boolean mHaveObjectParameter;

    ANWMainServiceCallback(Class<? extends IMainServiceListenerBase> interfaceType, String method) {
        // Delegates with false, so only constants that pass true get the object parameter.
        this(interfaceType, method, false);
    }

    ANWMainServiceCallback(Class<? extends IMainServiceListenerBase> interfaceType, String method,
                           boolean haveObjectParameter) {
        mInterfaceType = interfaceType;
        mMethod = method;
        mHaveObjectParameter = haveObjectParameter;
    }

    public String getMethod() {
        return mMethod;
    }

    public String getPreCallMethod() {
        // Derived rather than stored, so the two names of an event can't drift apart: USER_UPDATED
        // gives onUserUpdatedPreCall.
        return mMethod + "PreCall";
    }

    /**
     * True when the PreCall method takes the Object given to raiseEvent as third parameter.
     */
    public boolean haveObjectParameter() {
        return mHaveObjectParameter;
    }

    /**
     * Null for the events that reach no listener.
     */
    public Class<? extends IMainServiceListenerBase> getmInterfaceType() {
        // Returns the field as it is; null here marks an event without listeners and is not an
        // error.
        return mInterfaceType;
    }
}
