/*
 * Runs the lifecycle of a Vision conference connection: it starts a session when a permissions
 * event arrives, tears it down on disconnect, and finishes shutdown once the WebRTC and streaming
 * flags are cleared and the app share flag is clear. A single lazily created instance registers
 * itself with the main service controller and then receives streaming and WebRTC callbacks plus
 * event bus events. Two string monitors guard the shared flags: one for disconnect and reconnect
 * state, one for which servers are still running. Shutdown either calls the disconnect web method,
 * whose success or failure event leads to shutdownCallback, or calls shutdownCallback directly
 * when offline.
 */
package com.sydabex.vision.controllers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.controllers.Constants;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.models.InternalEvent;
import com.sydabex.common.models.Settings;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.tools.network.CommonUrlRequests;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.models.RSPConferenceRights;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.service.IControllerUsedByMainService;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceCommands;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;
import com.sydabex.vision.service.eventListeners.IStreamingListener;
import com.sydabex.vision.service.eventListeners.IWebRtcListener;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VisionConnectionController implements IControllerUsedByMainService, IWebRtcListener, IStreamingListener
{
	private static final String TAG = "VisionConnectionController";
	private boolean mServiceListenerLoaded = false;
	/**
	 * Counts accepted CALCULATE_PERMISSIONS events; the launch task sends it as the
	 * acknowledgement number in the raise-flag action.
	 */
	private int myAckNumber = 0;
	/**
	 * Monitor for the disconnecting, reconnection, pending-connect, cancelled and login-succeeded
	 * flags; isRevertingConnection and shutdownCallback read and change these flags together under
	 * it.
	 */
	private final String mConnectionStateToken = "mConnectionStateToken";
	private boolean mLoginSucceeded = false;
	private boolean mDisconnectingInProgress = false;
	private boolean mWebRTCReconnectionInProgress = false;
	private boolean mDisconnectAll = false;
	/**
	 * Set when a connect is requested during a disconnect; shutdownCallback consumes it to decide
	 * on a restart.
	 */
	private boolean mConnectAttemptWhileDisconnectionNotEnded = false;
	/**
	 * Connect parameters that isRevertingConnection stores while a disconnect is still running.
	 */
	private String mConnectUserName;
	private String mConnectWebLogin;
	private String mConnectPinCode;
	private String mConnectOTMCode;
	private boolean mConnectModerator;
	private boolean mConnectSaveSettings;
	private boolean mCancelledLogin = false;
	private Context mContext;

	/**
	 * Monitor for the three running flags below, so a stop or dispose callback sees a consistent
	 * view when it decides whether every server is closed.
	 */
	private final String mAllServersClosedToken = "mAllServersClosedToken";
	private boolean mWebRTCRunning = false;
	private boolean mStreamingIsRunning = false;
	private boolean mAppshareIsRunning = false;

	private boolean mKicked = false;

	/**
	 * Lets shutdown run at most once per session; the launch task clears it through
	 * reInitShutdownCalled when a new conference is created.
	 */
	private boolean mShutdownCalled = false;

	/**
	 * Each call goes through checkServiceListener, but the flag there means the listener is added
	 * only on the first call.
	 */
	public static VisionConnectionController getInstance()
	{
		VisionConnectionController ret = LazyHolder.INSTANCE;
		ret.checkServiceListener();
		return ret;
	}
	
	public VisionConnectionController()
	{
	}
	
	private static class LazyHolder 
	{
		static final VisionConnectionController INSTANCE = new VisionConnectionController();
	}
	
	public void checkServiceListener()
	{
		if (!mServiceListenerLoaded)
		{
			mServiceListenerLoaded = true;
			MainServiceController.getInstance().addServiceListener(this);
		}
	}

	public void setContext(Context context)
	{
		mContext = context;
	}

	public boolean getDisconnectingIsInProgress()
	{
		synchronized (mConnectionStateToken)
		{
			return mDisconnectingInProgress;
		}
	}

	public boolean getWebRTCReconnectionInProgress()
	{
		synchronized (mConnectionStateToken)
		{
			return mWebRTCReconnectionInProgress;
		}
	}

	public boolean isConnected() {
		VisionConference visionMeeting = VisionConferenceController.getInstance().getConference();

		if (visionMeeting == null) {
			return false;
		}
		return visionMeeting.isConnected();
	}

	public void disconnect(boolean blDisposePeerConnection)
	{
		disconnect(blDisposePeerConnection, false);
	}

	/**
	 * Acts only when no disconnect is running and a conference reports connected, or when blForce
	 * is set; forcing also calls shutdownCallback at once, so the END event fires without waiting
	 * for the server callbacks. Exceptions are logged and swallowed.
	 */
	public void disconnect(boolean blDisposePeerConnection, boolean blForce)
	{
		try
		{
			if ((!getDisconnectingIsInProgress() && isConnected()) || blForce)
			{
				// Send disconnect command 
				String myUsername = VisionConferenceController.getInstance().getMyAudioUserId();
				// The disconnect action needs the audio user id, so it is skipped when that id is
				// null.
				if (myUsername != null)
				{
					VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_DISCONNECT, myUsername);
				}
				VisionSensorsController.getInstance().uninitializeProximitySensor();

				// Raise connection ended event
				MainService service = MainServiceController.getInstance().getServiceInstance();
				// The BEGIN event fires before teardown; the matching END event comes later from
				// shutdownCallback.
				service.raiseEvent(VisionMainServiceCallback.CONNECTION_STATE_DISCONNECTED_ON_BEGIN);

				//Disconnect and notify the application life event 
				closeServersConnection(blDisposePeerConnection);
			}

			if (blForce) {
				shutdownCallback(MainServiceController.getInstance().getServiceInstance());
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "" + e);
		}
	}

	/**
	 * The test-and-set under the lock makes only the first caller run the teardown; later calls do
	 * nothing until shutdownCallback clears the flag.
	 */
	void closeServersConnection(boolean blDisposePeerConnection)
	{
		Log.d(TAG, "closeServersConnection called");
		boolean alreadyDisconnecting;
		synchronized (mConnectionStateToken)
		{
			alreadyDisconnecting = mDisconnectingInProgress;
			mDisconnectingInProgress = true;
		}

		if (!alreadyDisconnecting)
		{
			// Screen sharing is stopped only on API level 21 (Lollipop) or later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				Log.d(TAG, "[SHARING]closeServersConnection");
				ScreenSharingController.getInstance().stopSharing(false);
			}

			if (VisionAppShareController.getInstance().isRunning())
			{
				VisionAppShareController.getInstance().stopAppShare();
			}

			VisionStreamingController.getInstance().stop();

			MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.MAIN_ACTIVITY_FINISHED, null);

			// When the peer connection is kept, any WebRTC reconnection in progress is abandoned.
			if (!blDisposePeerConnection) {
				Log.d(TAG, "Cancel reconnection in progress if normal disconnection occurs during reconnection");
				synchronized (mConnectionStateToken)
				{
					mWebRTCReconnectionInProgress = false;
				}
			}

			WebRTCController.getInstance().disposePeerConnection(blDisposePeerConnection, false);
		}
	}

	/**
	 * Completes teardown: stops URL requests, clears the conference, raises the END event, then
	 * resets the disconnect state. If a connect arrived during the disconnect and the login was
	 * not cancelled, a restart is recorded and logged, and the reconnection flag is set when
	 * WebRTC reports a lost connection.
	 */
	private void shutdownCallback(Context context) {
		Log.d(TAG, "shutdown callback called");
		CommonUrlRequests.shutdown();
		VisionConference visionMeeting = VisionConferenceController.getInstance().getConference();
		// Cleaning the conference and clearing both connected flags happen only when a conference
		// exists.
		if (visionMeeting != null)
			visionMeeting.cleanInstance();
		if (visionMeeting != null)
			visionMeeting.setIsConnected(false);
		if (visionMeeting != null)
			ConnectionController.getInstance().setIsConnected(false);

		// Raise connection ended event
		Log.d(TAG, "Send event CONNECTION_STATE_DISCONNECTED_ON_END");
		MainService service = MainServiceController.getInstance().getServiceInstance();
		service.raiseEvent(VisionMainServiceCallback.CONNECTION_STATE_DISCONNECTED_ON_END);

		boolean blRestartConnection = false;
		synchronized (mConnectionStateToken)
		{
			Log.d(TAG, "shutdownCallback --> mDisconnectingInProgress = false"
					+ ", mConnectAttemptWhileDisconnectionNotEnded=" + mConnectAttemptWhileDisconnectionNotEnded
					+ ", mCancelledLogin=" + mCancelledLogin);
			mDisconnectingInProgress = false;
			if (mConnectAttemptWhileDisconnectionNotEnded && !mCancelledLogin)
			{
				blRestartConnection = true;
				mConnectAttemptWhileDisconnectionNotEnded = false;

				if (WebRTCController.getInstance().isConnectionLost())
				{
					mWebRTCReconnectionInProgress = true;
				}
			}
			// The cancelled and login-succeeded flags are reset on every call, whether or not a
			// restart was recorded.
			mCancelledLogin = false;
			mLoginSucceeded = false;
		}

		if (blRestartConnection)
		{
			Log.d(TAG, "Restart connection after disconnection");
		}
	}
	
	/**
	 * The flag makes the next reconnection request skip reconnecting; "*" is passed as the user to
	 * disconnect.
	 */
	public void disconnectAll()
	{
		mDisconnectAll = true;
		VisionServerCommandsHelper.disconnectUser("*");
	}

	/**
	 * Only the first call per session goes on. With a network it calls the disconnect web method,
	 * and both its success and failure events end in shutdownCallback; offline it calls
	 * shutdownCallback directly.
	 */
	private void shutdown(Context context) {
		Log.d(TAG, "XXX shutdown called");
		if (mShutdownCalled)
			return;

		mShutdownCalled = true;

		if (VisionNetworkController.getInstance().isConnected(context)) {
			VisionWebServicesController.getInstance().callWebMethod(VisionWebServicesController.WebMethodName.WEBMETHODNAME_DISCONNECT_VISION);
		}
		else {
			shutdownCallback(context);
		}
	}

	/**
	 * Forces a teardown with peer disposal, clears the conference, then retries with the saved
	 * settings. A moderator retries with an empty user name. Because closeServersConnection has
	 * just set the disconnecting flag, the retry is normally queued by isRevertingConnection
	 * rather than refused.
	 */
	private void reconnect()
	{
		//Here clear conference before we start a new connection
		closeServersConnection(true);
		VisionConference meeting = VisionConferenceController.getInstance().getConference();
		if (meeting != null)
			meeting.cleanInstance();
		if (meeting != null)
			meeting.setIsConnected(false);
		if (meeting != null)
			ConnectionController.getInstance().setIsConnected(false);

		Settings settings = SettingsController.getInstance().settings;
		String userName = settings.userName;
		if (settings.moderator)
		{
			userName = "";
		}
		isRevertingConnection(userName, settings.loginResponse.ConferenceRef, settings.loginResponse.PinCode, settings.loginResponse.OTMCode, settings.moderator, settings.saveSettings);
	}

	/**
	 * Returns true and stores the parameters only while a disconnect is running, also clearing the
	 * login and cancelled flags; otherwise it returns false and stores nothing.
	 */
	public boolean isRevertingConnection(String userName, String webLogin, String pinCode, String otmCode, boolean moderator, boolean saveSettings)
	{
		boolean blReverting = false;
		synchronized (mConnectionStateToken)
		{
			if (mDisconnectingInProgress)
			{
				Log.d(TAG, "Trying to connect while previous disconnection has not ended yet");
				mConnectAttemptWhileDisconnectionNotEnded = true;
				mLoginSucceeded = false;
				mCancelledLogin = false;
				mConnectUserName = userName;
				mConnectWebLogin = webLogin;
				mConnectPinCode = pinCode;
				mConnectOTMCode = otmCode;
				mConnectModerator = moderator;
				mConnectSaveSettings = saveSettings;
				blReverting = true;
			}
		}

		return blReverting;
	}

	@Override
	public void handleCommandFromService(MainService service, MainServiceCommands command, Object args, int param1, int param2) {

	}

	@Override
	public void onStreamingStartPreCall(MainService service, Bundle args) {

	}

	@Override
	public void onStreamingStart(Bundle args) {
		Log.d(TAG, "XXX onStreamingStart called");
		synchronized (mAllServersClosedToken)
		{
			mStreamingIsRunning = true;
		}
	}

	/**
	 * The flag is cleared and the check made under the lock, but shutdown runs outside it; it runs
	 * only if WebRTC and app share are also down.
	 */
	@Override
	public void onStreamingStopPreCall(MainService service, Bundle args) {
		Log.d(TAG, "XXX onStreamingStopPreCall called");
		boolean allServersAreClosed = false;
		synchronized (mAllServersClosedToken)
		{
			mStreamingIsRunning = false;

			allServersAreClosed = !mAppshareIsRunning && !mWebRTCRunning;
		}

		if (allServersAreClosed) {
			shutdown(service);
		}
	}

	@Override
	public void onStreamingStop(Bundle args) {

	}

	/**
	 * Raises the lost-connection event and shows the global connection-lost popup.
	 */
	@Override
	public void onStreamingWaitReconnectionPreCall(MainService service, Bundle args) {
		MainService callingService = MainServiceController.getInstance().getServiceInstance();
		callingService.raiseEvent(VisionMainServiceCallback.CONNECTION_STATE_ON_LOST_CONNECTION);

		Log.d(TAG, "onStreamingWaitReconnectionPreCall called, displaying connection lost popup");
		VisionPopupController.getInstance().displayGlobalPopup(VisionPopupController.MessageType.MESSAGETYPE_CONNECTION_LOST);
	}

	@Override
	public void onStreamingWaitReconnection(Bundle args) {

	}

	/**
	 * The bundle must hold a boolean under "connectionServerLost". A reconnect happens only when
	 * the server was lost and disconnectAll was not called; the flag is reset after every request,
	 * so disconnectAll suppresses one request.
	 */
	@Override
	public void onStreamingRequestReconnectionPreCall(MainService service, Bundle args) {
		Log.d(TAG, "onStreamingRequestReconnectionPreCall called");
		MainService callingService = MainServiceController.getInstance().getServiceInstance();
		callingService.raiseEvent(VisionMainServiceCallback.CONNECTION_STATE_ON_RESUMED_CONNECTION);

		boolean connectionServerLost = (boolean)args.get("connectionServerLost");
		if (connectionServerLost && !mDisconnectAll)
		{
			reconnect();
		}
		mDisconnectAll = false;
	}

	@Override
	public void onStreamingRequestReconnection(Bundle args) {

	}

	@Override
	public void onStreamingSessionIsOverPreCall(MainService service, Bundle args) {

	}

	@Override
	public void onStreamingSessionIsOver(Bundle args) {

	}

	@Override
	public void onStreamingRefreshPreCall(MainService service, Bundle args) {

	}

	@Override
	public void onStreamingRefresh(Bundle args) {

	}

	@Override
	public void onWebRtcVideoStateChangedPreCall(MainService service, Bundle args) {

	}

	@Override
	public void onWebRtcVideoStateChanged(Bundle args) {

	}

	@Override
	public void onWebRtcIceGatheringCompletePreCall(MainService service, Bundle args) {

	}

	@Override
	public void onWebRtcIceGatheringComplete(Bundle args) {

	}

	/**
	 * Marks WebRTC running and ends any reconnection state; the two monitors are taken one after
	 * the other, never nested.
	 */
	@Override
	public void onWebRtcConnectedPreCall(MainService service, Bundle args) {
		synchronized (mAllServersClosedToken)
		{
			mWebRTCRunning = true;
		}
		synchronized (mConnectionStateToken)
		{
			mWebRTCReconnectionInProgress = false;
		}
	}

	@Override
	public void onWebRtcConnected(Bundle args) {

	}

	@Override
	public void onWebRtcConnectionFailedPreCall(MainService service, Bundle args) {

	}

	@Override
	public void onWebRtcConnectionFailed(Bundle args) {

	}

	@Override
	public void onWebRtcDisconnectedPreCall(MainService service, Bundle args) {

	}

	@Override
	public void onWebRtcDisconnected(Bundle args) {

	}

	/**
	 * Same updates as on first connect, so a reconnected peer counts as running again.
	 */
	@Override
	public void onWebRtcReconnectedPreCall(MainService service, Bundle args) {
		synchronized (mAllServersClosedToken)
		{
			mWebRTCRunning = true;
		}
		synchronized (mConnectionStateToken)
		{
			mWebRTCReconnectionInProgress = false;
		}
	}

	@Override
	public void onWebRtcReconnected(Bundle args) {

	}

	@Override
	public void onWebRtcReconnectionFailedPreCall(MainService service, Bundle args) {

	}

	@Override
	public void onWebRtcReconnectionFailed(Bundle args) {

	}

	/**
	 * Example: if streaming stopped first, its stop callback saw WebRTC running and skipped
	 * shutdown; here both are false, so shutdown runs.
	 */
	@Override
	public void onWebRtcDisposedPreCall(MainService service, Bundle args) {
		Log.d(TAG, "XXX onWebRtcDisposedPreCall called");
		boolean allServersAreClosed = false;
		synchronized (mConnectionStateToken)
		{
			mWebRTCReconnectionInProgress = false;
		}
		synchronized (mAllServersClosedToken)
		{
			mWebRTCRunning = false;

			allServersAreClosed = !mAppshareIsRunning && !mStreamingIsRunning;
		}

		if (allServersAreClosed)
			shutdown(service);
	}

	@Override
	public void onWebRtcDisposed(Bundle args) {

	}

	@Subscribe(threadMode = ThreadMode.ASYNC)  //Register the event listener, threadMode set to ASYNC makes this run on a separate background thread
	public void onEventReceived(InternalEvent event)
	{
		Log.d(TAG, "XXX onEventReceived called: " + event.getType());

		try {
			Bundle bundle = event.getBundle();
			// Only CALCULATE_PERMISSIONS is handled; it needs isVision true and a non-empty url,
			// otherwise the event is ignored.
			switch (event.getType()) {
				case CALCULATE_PERMISSIONS:
					boolean isVision = bundle.getBoolean("isVision");
					String url = bundle.getString("url");
					String securityKey = bundle.getString("securityKey");

					Log.d(TAG, "XXX received CALCULATE_PERMISSIONS");
					if (isVision && !TextUtils.isEmpty(url)) {
						// The count is raised, and the server addresses and VOIP mode are set,
						// before the launch task is started.
						++myAckNumber;
						VisionHttpClient.HTTP_CLIENT.setServerAddress(url);
						VisionHttpClient.HTTP_CLIENT.setSecurityKey(securityKey);
						VisionStreamingController.getInstance().setServerAddress(url);
						SettingsController.getInstance().settings.audioMode = Constants.AudioMode.VOIP;

						// With the service already running the task starts on the shared thread
						// pool; otherwise the task is handed to initController together with the
						// context from setContext.
						if (MainServiceController.getInstance().isServiceRunning()) {
							new VisionLaunchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
						else {
							MainServiceController.getInstance().initController(mContext, new VisionLaunchTask());
						}
					}

					break;
				default:
					break; //Nothing to do!
			}
		}
		catch (Exception e) {
			Log.e(TAG, "XXX onEventReceived error: " + e);
		}
	}

	/**
	 * Uses the default thread mode. Whether the disconnect web method succeeds or fails,
	 * shutdownCallback runs, so teardown completes even when the server call fails; other web
	 * method names are ignored.
	 */
	@Subscribe
	public void onEventReceived(MainServiceController.CustomEvent event) {

		Log.d(TAG, "XXX onEventReceived called 2: " + event.getType());

		Bundle bundle = event.getBundle();
		switch (event.getType()) {
			case WEBMETHOD_CALLED_ON_SUCCESS:


				// The bundle must hold an int under "webmethodName" for the cast to succeed.
				VisionWebServicesController.WebMethodName webMethodName = VisionWebServicesController.WebMethodName.getWebMethodNameFromValue((int) bundle.get("webmethodName"));

				switch (webMethodName) {
					case WEBMETHODNAME_DISCONNECT_VISION:
						shutdownCallback(MainServiceController.getInstance().getServiceInstance().getApplicationContext());
						break;
				}
				break;

			case WEBMETHOD_CALLED_ON_FAILED:

				webMethodName = VisionWebServicesController.WebMethodName.getWebMethodNameFromValue((int) bundle.get("webmethodName"));

				switch (webMethodName) {
					case WEBMETHODNAME_DISCONNECT_VISION:
						shutdownCallback(MainServiceController.getInstance().getServiceInstance().getApplicationContext());
						break;
				}
				break;
		}
	}

	public void gotKicked(boolean blKicked)
	{
		mKicked = blKicked;
	}

	public boolean wasKicked()
	{
		return mKicked;
	}

	/**
	 * Allows shutdown to run again for the next session.
	 */
	public void reInitShutdownCalled() {
		mShutdownCalled = false;
	}

	/**
	 * Creates the conference on a background thread. Right after createConference returns it marks
	 * the conference and the global connection as connected, without waiting for the callback, so
	 * getConference must return a conference by then.
	 */
	private class VisionLaunchTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {

			ANWDebug.log(TAG, "XXX VisionLaunchTask called");
			VisionConferenceController.getInstance().createConference(
					MainServiceController.getInstance().getServiceInstance(),
					true,
					new Utils.Callback() {
						@Override
						public void execute(Object result) {
							VisionStreamingController.getInstance().start();
							// The global video tweak mode is the opposite of the video-allowed
							// right.
							SettingsController.getInstance().settings.globalVideoTweakMode = !RSPConferenceRights.isVisionVideoAllowed;

							// Clearing the shutdown and kicked flags readies the new session for
							// its own single shutdown.
							VisionConnectionController.this.reInitShutdownCalled();
							VisionConnectionController.this.gotKicked(false);

							String myraise = "0";

							// Example: after the first permissions event myAckNumber is 1, so the
							// action sends "users", "1", "1000"; with 0 it would send "0" as the
							// raise value.
							if (myAckNumber > 0) {
								myraise = "1000";
							}

							VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_RAISEFLAG,
									"users",
									Integer.toString(myAckNumber),
									myraise);

							// Turned on last here and turned off in disconnect.
							VisionSensorsController.getInstance().initializeProximitySensor();
						}

						@Override
						public void failed(Object result, Throwable e) {
							Log.e(TAG, "Failed to create conference!");
						}
					});

			VisionConference visionConference = VisionConferenceController.getInstance().getConference();
			visionConference.setIsConnected(true);
			ConnectionController.getInstance().setIsConnected(true);
			return null;
		}

	}
}
