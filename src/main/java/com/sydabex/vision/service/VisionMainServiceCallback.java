/*
 * Catalogue of the events the main service reports, each pairing a listener interface type with
 * the name of one of its methods, held as a plain string, plus a flag set on a few entries.
 * Callers read getmInterfaceType and getMethod to learn which listener type and method an event
 * targets, and getPreCallMethod for a second name built by appending a fixed suffix. Entries built
 * with a null type are tied to no listener, and several of them also carry an empty method name.
 * The strings are never checked against the interfaces here, so a misspelt name still compiles.
 */
package com.sydabex.vision.service;

import com.sydabex.vision.service.eventListeners.IAppShareListener;
import com.sydabex.vision.service.eventListeners.IBackgroundManagerListener;
import com.sydabex.vision.service.eventListeners.IConferenceListener;
import com.sydabex.vision.service.eventListeners.IConnectionListener;
import com.sydabex.vision.service.eventListeners.IConnectionStateListener;
import com.sydabex.vision.service.eventListeners.IDialListener;
import com.sydabex.vision.service.eventListeners.IInvitationListener;
import com.sydabex.vision.service.eventListeners.IMainActivityListener;
import com.sydabex.vision.service.eventListeners.IMainServiceControllerListener;
import com.sydabex.vision.service.eventListeners.IPopupListener;
import com.sydabex.vision.service.eventListeners.ISensorsListener;
import com.sydabex.vision.service.eventListeners.IServerCommandsListener;
import com.sydabex.vision.service.eventListeners.IStreamingListener;
import com.sydabex.vision.service.eventListeners.ITelephonyListener;
import com.sydabex.vision.service.eventListeners.IUserListener;
import com.sydabex.vision.service.eventListeners.IVisionConferenceListener;
import com.sydabex.vision.service.eventListeners.IWebRtcListener;

/**
 * Classified service callbacks. <br>
 * Each value is built with :<br>
* - {@code interfaceType} : EventListener that will be referenced <br>
* - {@code method} : Method name from the listener <br>
* A preCall method name is derived from it : method + "PreCall"<br>
 * @see #getMethod()
 * @see #getPreCallMethod()
 */
public enum VisionMainServiceCallback
{
	// MAIN (0)
	WEBRTC_ICE_GATHERING_COMPLETE(IWebRtcListener.class, "onWebRtcIceGatheringComplete"),
	/**
	 * Each method string must match a method declared on the paired interface exactly, including
	 * case, because this enum stores only the name and not a method reference.
	 */
	WEBRTC_CONNECTED(IWebRtcListener.class, "onWebRtcConnected"),
	WEBRTC_CONNECTION_FAILED(IWebRtcListener.class, "onWebRtcConnectionFailed"),
	WEBRTC_DISCONNECTED(IWebRtcListener.class, "onWebRtcDisconnected"),
	WEBRTC_RECONNECTED(IWebRtcListener.class, "onWebRtcReconnected"),
	WEBRTC_RECONNECTION_FAILED(IWebRtcListener.class, "onWebRtcReconnectionFailed"),
	WEBRTC_DISPOSED(IWebRtcListener.class, "onWebRtcDisposed"),
	WEBRTC_VIDEOSTATE_CHANGED(IWebRtcListener.class, "onWebRtcVideoStateChanged"),
	/**
	 * With a null type and an empty name, getmInterfaceType returns null, getMethod returns "" and
	 * getPreCallMethod returns just "PreCall", so callers must handle such entries before using
	 * either name.
	 */
	MAIN_ACTIVITY_SELFVIEW_LOADED_CALLBACK(null, ""),
	MAIN_ACTIVITY_ASK_DISCONNECTION_CALLBACK(IMainActivityListener.class, "onAskDisconnectionCallback"),
	MAIN_ACTIVITY_ASK_CLOSE_CHAT_CALLBACK(IMainActivityListener.class, "onAskCloseChatCallback"),
	MAIN_ACTIVITY_ASK_OPEN_CHAT_CALLBACK(IMainActivityListener.class, "onAskOpenChatCallback"),
	MAIN_ACTIVITY_TOGGLE_PARTICIPANTS_VIEW_CALLBACK(IMainActivityListener.class, "onToggleParticipantsViewCallback"),
	MAIN_ACTIVITY_TOGGLE_CHANGE_MODE_SCROLL_CALLBACK(IMainActivityListener.class, "onChangeModeScrollCallback"),
	MAIN_ACTIVITY_TOGGLE_CHANGE_MODE_CALLBACK(IMainActivityListener.class, "onChangeModeCallback"),
	MAIN_ACTIVITY_INIT_CAMERA_ERROR_CALLBACK(IMainActivityListener.class, "onInitCameraErrorCallback"),
	MAIN_ACTIVITY_LOW_CONSUMPTION_MODE_CHANGED(IMainActivityListener.class, "onLowConsumptionModeChanged"),
	MAIN_ACTIVITY_DIALOG_OPENED(IMainActivityListener.class, "onMainActivityDialogOpened"),
	MAIN_ACTIVITY_DIALOG_CLOSED(IMainActivityListener.class, "onMainActivityDialogClosed"),
	/**
	 * The method name sits on the next line only for width; it is still the second constructor
	 * argument, so this entry uses the two-argument constructor and its flag stays false.
	 */
	MAIN_ACTIVITY_ASK_OPEN_CLOSE_LOW_CONSUMPTION_CONFIRM(IMainActivityListener.class,
			"onAskOpenCloseLowConsumptionConfirmCallback"),
	VISION_CONFERENCE_START_HARD_PRIVACY_MODE(IVisionConferenceListener.class, "onVisionConferenceStartHardPrivacyMode"),
	VISION_CONFERENCE_STOP_HARD_PRIVACY_MODE(IVisionConferenceListener.class, "onVisionConferenceStopHardPrivacyMode"),
	// START STOP
	SERVICE_STARTED(IMainServiceControllerListener.class, "onStartService"),
	SERVICE_START_FOREGROUND(IMainServiceControllerListener.class, "onStartForeground"),
	SERVICE_STOPPED(IMainServiceControllerListener.class, "onStopService"),
	SERVICE_STOP_FOREGROUND(IMainServiceControllerListener.class, "onStopForeground"),
	ERROR(IMainServiceControllerListener.class, "onError"),

	// CONNECTION RECEIVE ONLY
	RECONNECTION_ON_SUCCESS(IConnectionListener.class, "onReconnectedOnSuccess"),
	CONNECTION_ON_SUCCESS(IConnectionListener.class, "onConnectedOnSuccess"),
	CONNECTION_ON_WAIT_MODERATOR(IConnectionListener.class, "onConnectionOnWaitModerator"),
	CONNECTION_ON_FAILURE(IConnectionListener.class, "onConnectionOnFailure"),
	CONNECTION_ON_ERROR(IConnectionListener.class, "onConnectionOnError"),

	// CONNECTION STATES
	CONNECTION_STATE_ON_CONNECTED(IConnectionStateListener.class, "onConnectionStateOnConnected"),
	CONNECTION_STATE_ON_LOST_CONNECTION(IConnectionStateListener.class, "onConnectionStateOnLostConnection"),
	CONNECTION_STATE_ON_RESUMED_CONNECTION(IConnectionStateListener.class, "onConnectionStateOnResumedConnection"),
	CONNECTION_STATE_DISCONNECTED_ON_BEGIN(IConnectionStateListener.class, "onConnectionStateDisconnectedOnBegin"),
	CONNECTION_STATE_DISCONNECTED_ON_END(IConnectionStateListener.class, "onConnectionStateDisconnectedOnEnd"),

	// SERVER COMMANDS
	SERVER_COMMANDS_ACTION_ON_SUCCESS(IServerCommandsListener.class, "onServerCommandActionOnSuccess"),
	SERVER_COMMANDS_ACTION_ON_FAILED(IServerCommandsListener.class, "onServerCommandActionOnFailed"),

	// Streaming listener
	STREAMING_ON_START(IStreamingListener.class, "onStreamingStart"),
	STREAMING_ON_REFRESH(IStreamingListener.class, "onStreamingRefresh"),
	STREAMING_ON_STOP(IStreamingListener.class, "onStreamingStop"),
	STREAMING_ON_WAIT_RECONNECTION(IStreamingListener.class, "onStreamingWaitReconnection"),
	STREAMING_ON_REQUEST_RECONNECTION(IStreamingListener.class, "onStreamingRequestReconnection"),
	STREAMING_ON_SESSION_IS_OVER(IStreamingListener.class, "onStreamingSessionIsOver"),
	// BACKGROUND MANAGER
	BACKGROUND_MANAGER_ON_BACKGROUND(IBackgroundManagerListener.class, "onBackgroundManagerOnBackground"),
	BACKGROUND_MANAGER_ON_FOREGROUND(IBackgroundManagerListener.class, "onBackgroundManagerOnForeground"),
	// USER
	USER_ON_PROPERTY_CHANGE(IUserListener.class, "onUserPropertyChange"),
	USER_UPDATED(IUserListener.class, "onUserUpdated"),
	// CONFERENCE
	CONFERENCE_CREATED(IConferenceListener.class, "onConferenceCreated"),
	PARTICIPANT_ADDED(IConferenceListener.class, "onParticipantAdded"),
	PARTICIPANT_LEAVE(IConferenceListener.class, "onParticipantLeave"),
	MERGE_USER(IConferenceListener.class, "onMergeUser"),
	PAIRING_CODE_UPDATED(IConferenceListener.class, "onPairingCodeUpdated"),
	CONFERENCE_MUTE_UPDATED(IConferenceListener.class, "onConferenceMuteUpdated"),
	CONFERENCE_LOCK_UPDATED(IConferenceListener.class, "onConferenceLockUpdated"),
	CONFERENCE_RECORDING_UPDATED(IConferenceListener.class, "onConferenceRecordingUpdated"),
	CONFERENCE_ONHOLD_UPDATED(IConferenceListener.class, "onConferenceOnHoldUpdated"),
	CONFERENCE_PROPERTY_CHANGE(IConferenceListener.class, "onConferenceOnPropertyChange"),

	// DIAL
	DIAL_CALL_ME_IN_PROGRESS(IDialListener.class, "onDialOnCallMeInProgress"),
	DIAL_CALL_ME_CANCELLED(IDialListener.class, "onDialOnCallMeCancelled"),
	DIAL_CALL_ME_SUCCESS(IDialListener.class, "onDialOnCallMeSuccess"),
	DIAL_INVITE_IN_PROGRESS(IDialListener.class, "onDialOnInviteInProgress"),
	DIAL_ORDER_IN_PROGRESS(IDialListener.class, "onDialOnDialOrderInProgress"),
	DIAL_ORDER_FAILED(IDialListener.class, "onDialOnDialOrderFailed"),
	DIAL_ORDER_SUCCESS(IDialListener.class, "onDialOnDialOrderSuccess"),
	DIAL_PAIRING_DONE(IDialListener.class, "onDialPairingDone"),

	// APPSHARE
	APPSHARE_STARTED(IAppShareListener.class, "onAppShareStarted"),
	APPSHARE_STOPPED(IAppShareListener.class, "onAppShareStopped"),
	APPSHARE_NEW_CURSOR_POSITION(IAppShareListener.class, "onAppShareNewCursorPosition"),
	/**
	 * The trailing true reaches the three-argument constructor and makes haveObjectParameter
	 * return true. Only this entry and APPSHARE_UPDATE_VIEW pass it; every other constant keeps
	 * false.
	 */
	APPSHARE_NEW_FRAME(IAppShareListener.class, "onAppShareNewFrame", true),
	APPSHARE_UPDATE_VIEW(IAppShareListener.class, "onAppShareUpdateView", true),
	//UPDATE
	APPSHARE_UPDATE_CURSOR_ONLY(IAppShareListener.class, "onAppShareUpdateCursorOnly"),

	// WEBMETHOD
	WEBMETHOD_CALLED_ON_SUCCESS(null, "onWebMethodCalledOnSuccess"),
	WEBMETHOD_CALLED_ON_FAILED(null, "onWebMethodCalledOnFailed"),
	// MEMORY
	OUT_OF_MEMORY(null, "onOutOfMemory"),
	/**
	 * Both the type and the name are empty here, like the other null entries below with "".
	 */
	NETWORK_AVAILABLE(null, ""),
	NETWORK_UNAVAILABLE(null, ""),
	// WEBRTC
	NETWORK_BANDWIDTH_STATS(null, ""),
	NETWORK_LOW_BANDWIDTH_DETECTED(null, ""),
	// SENSORS
	SENSORS_ACCELEROMETER(ISensorsListener.class, "onSensorsAccelerometer"),
	SENSORS_PROXIMITY_LOCK_SCREEN(ISensorsListener.class, "onSensorsProximityLockScreen"),
	SENSORS_PROXIMITY_UNLOCK_SCREEN(ISensorsListener.class, "onSensorsProximityUnlockScreen"),
	// STATE
	TELEPHONY_STATE_CHANGE(ITelephonyListener.class, "onTelephonyStateChange"),
	POPUP_DISPLAY_GLOBAL_MESSAGE(IPopupListener.class, "onPopupDisplayGlobalMessage"),
	POPUP_CLOSE_GLOBAL_MESSAGE(IPopupListener.class, "onPopupCloseGlobalMessage"),
	POPUP_CALLBACK_GLOBAL_POPUP(IPopupListener.class, "onPopupCallbackGlobalPopup"),
	// INVITATION
	MAIL_INVITATION_MAIL_READY(IInvitationListener.class, "onInvitationMailReady"),
	MAIL_INVITATION_LINK_READY(IInvitationListener.class, "onInvitationLinkReady"),

	// VISION
	VISION_USER_LAST_ACTIVE_SPEAKER_UPDATED(null, ""),

	/**
	 * No listener type and no method name, so this constant only identifies the event itself.
	 */
	MAIN_ACTIVITY_FINISHED(null, ""),

	// Template entry, not bound to a listener
	TEMPLATE_CALLBACK(null, "onTemplateCallback");

	/**
	 * Defaults to false and is assigned again by both constructors, so its value always comes from
	 * the constructor that built the constant.
	 */
	private boolean mHaveObjectParameter = false;
	/**
	 * Null for every constant built with a null first argument.
	 */
	private Class<? extends IMainServiceListenerBase> mInterfaceType;
	/**
	 * Never null in the constants shown, but empty for several of them, which getPreCallMethod
	 * does not guard against.
	 */
	private String mMethod;

	/**
	 * Used by every constant given two arguments; the flag is forced to false.
	 */
	private VisionMainServiceCallback(Class<? extends IMainServiceListenerBase> interfaceType, String method)
	{
		this.mInterfaceType = interfaceType;
		this.mMethod = method;
		this.mHaveObjectParameter = false;
	}

	/**
	 * The isTreatedInNewObject argument becomes the value returned by haveObjectParameter.
	 */
	private VisionMainServiceCallback(Class<? extends IMainServiceListenerBase> interfaceType, String method,
			boolean isTreatedInNewObject)
	{
		this.mInterfaceType = interfaceType;
		this.mMethod = method;
		this.mHaveObjectParameter = isTreatedInNewObject;
	}

	/**
	 * Built fresh on every call by appending the suffix, for example "onAppShareNewFrame" gives
	 * "onAppShareNewFramePreCall" and an empty name gives "PreCall".
	 */
	public String getPreCallMethod()
	{
		return (mMethod + "PreCall");
	}

	public String getMethod()
	{
		return mMethod;
	}

	public boolean haveObjectParameter()
	{
		return this.mHaveObjectParameter;
	}

	/**
	 * Returns null for entries that have no listener, such as WEBMETHOD_CALLED_ON_SUCCESS or
	 * TEMPLATE_CALLBACK.
	 */
	public Class<? extends IMainServiceListenerBase> getmInterfaceType()
	{
		return mInterfaceType;
	}
}
