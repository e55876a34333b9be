/*
 * Manages the conference connection lifecycle. It tears the connection down, decides when the
 * session is shut down, replays a login that arrived during a disconnection, polls until a
 * moderator arrives, and launches the conference after a login succeeds. Service, streaming and
 * server-command callbacks and event-bus events drive it. A disconnect stops app sharing,
 * streaming and the VoIP call; onStreamingStopPreCall then calls shutdown, which ends in
 * shutdownCallback either directly or after the disconnect web method reports back. The
 * disconnecting, cancelled-login and queued-connect flags are read and written only under
 * mConnectionStateToken, and the streaming flag only under mAllServersClosedToken.
 */
package com.sydabex.anywhere.controllers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.activities.ANWProgressDialog;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWIPCall;
import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.IControllerUsedByMainService;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceCommands;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.anywhere.service.eventListeners.IServerCommandsListener;
import com.sydabex.anywhere.service.eventListeners.IStreamingListener;
import com.sydabex.anywhere.tools.ControllersFarm;
import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.controllers.NetworkController;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.models.InternalEvent;
import com.sydabex.common.models.InternalMessage;
import com.sydabex.common.models.LoginWaitModerator;
import com.sydabex.common.models.Settings;
import com.sydabex.common.service.MainServiceCallback;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.tools.network.CommonUrlRequests;
import com.sydabex.common.util.ANWDebug;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class AnywhereConnectionController implements IControllerUsedByMainService, IStreamingListener, IServerCommandsListener {
	
	private static final String TAG = AnywhereConnectionController.class.getSimpleName();
	/**
	 * Media type of the request body sent by each moderator poll.
	 */
	private final static MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	/**
	 * Guards the one-time registration of this controller as a service listener.
	 */
	private boolean mServiceListenerLoaded = false;
	
	/**
	 * Lock for mDisconnectingInProgress, mCancelledLogin and
	 * mConnectAttemptWhileDisconnectionNotEnded; every access to those three goes through it.
	 */
	private final String mConnectionStateToken = "mConnectionStateToken";
	/**
	 * Lock for the streaming and app-share running flags.
	 */
	private final String mAllServersClosedToken = "mAllServersClosedToken";
	
	/**
	 * Set when a lost server connection forces a reconnect; CALCULATE_PERMISSIONS checks it to
	 * relaunch the conference itself.
	 */
	private boolean mSessionIsOver;
	private boolean mStreamingIsRunning = false;
	private boolean mAppshareIsRunning = false;
	/**
	 * True from closeServersConnection until shutdownCallback; while it is set, further closes
	 * return early and connect requests are queued instead of run.
	 */
	private boolean mDisconnectingInProgress = false;
	private boolean mKicked = false;
	/**
	 * Set by disconnectAll so the next reconnection request does not reconnect; cleared once that
	 * request is handled.
	 */
	private boolean mDisconnectAll = false;
	/**
	 * Set by CANCEL_LOGIN_IN_PROGRESS and consumed by whichever login step sees it first: the
	 * moderator poll, the launch task or shutdownCallback.
	 */
	private boolean mCancelledLogin = false;
	private boolean mShutdownCalled = false;
	/**
	 * Marks that isRevertingConnection stored login details in the mConnect fields for
	 * shutdownCallback to replay.
	 */
	private boolean mConnectAttemptWhileDisconnectionNotEnded = false;
	
	/**
	 * Login details queued by isRevertingConnection and passed to loginAttempt once the
	 * disconnection ends.
	 */
	private String mConnectUserName;
	private String mConnectWebLogin;
	private String mConnectPinCode;
	private String mConnectOTMCode;
	private boolean mConnectModerator;
	private boolean mConnectSaveSettings;
	
	private Context mContext;
	
	/**
	 * Current moderator poll timer; each poll that finds no moderator replaces it, and
	 * CANCEL_LOGIN_IN_PROGRESS cancels it.
	 */
	private Timer mWaitForModeratorTimer = null;
		
	/**
	 * The instance comes from ControllersFarm and may be null; the first non-null fetch also
	 * registers it as a service listener.
	 */
	public static AnywhereConnectionController getInstance() {
		
		AnywhereConnectionController anywhereConnectionController = (AnywhereConnectionController) ControllersFarm.getInstance(AnywhereConnectionController.class);
		if(anywhereConnectionController != null) {
			anywhereConnectionController.checkServiceListener();
		}
	
		return anywhereConnectionController;
	}
	
	private void checkServiceListener() {
		
		if(!mServiceListenerLoaded) {
			mServiceListenerLoaded = true;
			MainServiceController.getInstance().addServiceListener(this);
		}
	}
	
	public AnywhereConnectionController() {
		
	}
	
	public void setContext(Context context) {
		
		mContext = context;
	}
	
	boolean wasSessionOver() {
		
		return mSessionIsOver;
	}
	
	void setSessionIsOver(boolean value) {
		
		mSessionIsOver = value;
	}
	
	public void gotKicked(boolean value) {
		
		mKicked = value;
	}
	
	public boolean wasKicked() {
		
		return mKicked;
	}
	
	public boolean getDisconnectingIsInProgress() {
		
		synchronized(mConnectionStateToken) {
			return mDisconnectingInProgress;		
		}
	}
	
	public void disconnect(boolean force) {
		
		disconnect(force, false);
	}
	
	/**
	 * The guard skips teardown while a disconnection is running or nothing is connected, but
	 * shutdown=true forces it. It then finishes at once through shutdownCallback rather than
	 * waiting for the streaming-stop path and the disconnect web method.
	 */
	public void disconnect(boolean force, boolean shutdown) {
		
		try {

			// disconnect only if not already disconnected or requested by logout command
			Log.v(TAG, "XXX Disconnect called");
			if((getDisconnectingIsInProgress() == false && isConnected() == true) || shutdown == true) {

				// disconnects the audio user
				String audioUserId = ANWConferenceController.getInstance().getMyAudioUserId();

				// Without an audio user id there is no server disconnect to send; the rest of the
				// teardown still runs.
				if (audioUserId != null) {
					ANWServerCommandsController.getInstance().sendAction(ANWServerCommandsController.ActionCode.ACTION_DISCONNECT, audioUserId);
				}
				
				ANWSensorsController.getInstance().uninitializeProximitySensor();
				
				if(MainServiceController.getInstance().getServiceInstance() != null) {
					// The null check covers a service that is not running; listeners get the begin
					// event before any server is closed.
					MainServiceController.getInstance().getServiceInstance().raiseEvent(ANWMainServiceCallback.CONNECTION_STATE_DISCONNECTED_ON_BEGIN);
				}
				closeServersConnection(force);
			}

			if(shutdown == true) {
				
				shutdownCallback();
			}
		}
		catch(Exception e) {
			// Exceptions are only logged, so a step that throws leaves the later steps undone.
			ANWDebug.log(TAG, e);
		}		
	}
	
	/**
	 * Claims the disconnection under the lock, so of several concurrent callers only the first
	 * goes on; the flag stays set until shutdownCallback clears it.
	 */
	void closeServersConnection(boolean force) {

		Log.d(TAG, "XXX closeServersConnection called");
		synchronized (mConnectionStateToken) {
			if(mDisconnectingInProgress == false) {
				mDisconnectingInProgress = true;
			}
			else {
				return;				
			}
		}
		
        if (ANWAppShareController.getInstance().isRunning()) {
        	
        	ANWAppShareController.getInstance().stopAppShare();
        }
		
		// Close the streaming
		ANWStreamingController.getInstance().stop();

		// Close the connection
		ANWConference conference = ANWConferenceController.getInstance().getConference();

		// Hangs up VoIP only when a call is still active and a conference exists.
		if (ANWIPCall.getInstance().GetVoipCallState() != ANWIPCall.VoIPCallState.DISCONNECTED && conference != null) {
			
			conference.disconnectVoipCall();
		}
	}
	
	/**
	 * The "*" target addresses every user. When the server action succeeds, and also when it
	 * fails, the action callbacks below see "*" and disconnect this client as well.
	 */
	public void disconnectAll() {
		
		mDisconnectAll = true;
		ANWServerCommandsHelper.disconnectUser("*");
	}
	
	public boolean isConnected() {
		
		ANWConference conference = ANWConferenceController.getInstance().getConference();
		return (conference != null && conference.isConnected());
	}
	
	/**
	 * Clears the shutdown guard so the next shutdown can run.
	 */
	private void reInitShutdownCalled() {
		
		mShutdownCalled = false;
	}

	@Override
	public void handleCommandFromService(MainService service, MainServiceCommands command, Object param, int param1, int param2) {

	}

	@Override
	public void onStreamingStartPreCall(MainService service, Bundle params) {

	}

	@Override
	public void onStreamingStart(Bundle params) {

		synchronized(mAllServersClosedToken) {
			mStreamingIsRunning = true;
		}
	}

	@Override
	public void onStreamingStopPreCall(MainService service, Bundle params) {

		ANWDebug.log(TAG, "XXX onStreamingStopPreCall called");

		// The decision is taken under the lock, but shutdown runs outside it. Shutdown proceeds
		// only when the app-share flag is clear.
		boolean disconnect = false;
		synchronized(mAllServersClosedToken) {
			mStreamingIsRunning = false;
			if(mAppshareIsRunning == false) {
				disconnect = true;
			}
		}

		if(disconnect == true) {

			shutdown(service);
		}
	}

	@Override
	public void onStreamingStop(Bundle params) {

	}

	@Override
	public void onStreamingWaitReconnectionPreCall(MainService service, Bundle params) {

		// Listeners are told the connection was lost before the popup is shown.
		MainServiceController.getInstance().getServiceInstance().raiseEvent(ANWMainServiceCallback.CONNECTION_STATE_ON_LOST_CONNECTION);
		ANWDebug.log(TAG, "onStreamingWaitReconnectionPreCall called, displaying connection lost popup");
		ANWPopupController.getInstance().displayGlobalPopup(ANWPopupController.MessageType.MESSAGETYPE_CONNECTION_LOST);
	}

	@Override
	public void onStreamingWaitReconnection(Bundle params) {

	}

	@Override
	public void onStreamingRequestReconnectionPreCall(MainService service, Bundle params) {

		ANWDebug.log(TAG, "XXX onStreamingRequestReconnectionPreCall called");
		MainServiceController.getInstance().getServiceInstance().raiseEvent(ANWMainServiceCallback.CONNECTION_STATE_ON_RESUMED_CONNECTION);
		// The value is unboxed directly, so a bundle without connectionServerLost throws here.
		boolean serverConnectionWasLost = (Boolean)params.get("connectionServerLost");

		// if disconnected from probably all servers, disconnects and tries to re connect
		// If disconnect all happened, should connect only when gets streaming reconnection request
		if (serverConnectionWasLost == true && mDisconnectAll == false) {

			mSessionIsOver = true;
			reconnect();
		}
		// Example: after disconnectAll, the first request with connectionServerLost true is
		// ignored and the flag is reset, so a later loss does reconnect.
		mDisconnectAll = false;
	}

	@Override
	public void onStreamingRequestReconnection(Bundle params) {

	}
	
	private void reconnect() {

		Log.d(TAG, "XXX reconnect called");
		
		// Remove all servers from conference (re added after reconnection)
		// If the controller receives a reconnection request, be sure to leave the conference
		closeServersConnection(true);
		
		// Marks the streaming session as over before the conference state is reset.
		ANWStreamingController.getInstance().sessionIsOver(true);

		// Disconnects
		ANWConference conference = ANWConferenceController.getInstance().getConference();
		// Resets the local conference and the shared connection state so the repeated login starts
		// disconnected.
		if(conference != null) {
			conference.cleanInstance();
			conference.setIsConnected(false);
			ConnectionController.getInstance().setIsConnected(false);
		}		
		
		Settings settings = SettingsController.getInstance().settings;
		// A moderator reconnects with an empty user name; any other user reuses the stored
		// userName.
		String login = settings.moderator ? "" : settings.userName;
		{

			// Reconnection can be made only with the details that are initially given to connect
			isRevertingConnection(login, settings.loginResponse.ConferenceRef, settings.loginResponse.PinCode, settings.loginResponse.OTMCode, settings.moderator, settings.saveSettings);
		}
	}
	
	/**
	 * Returns true and queues the details when a disconnection is running, otherwise false. It
	 * also clears mCancelledLogin so an earlier cancel does not drop the replay. reconnect ignores
	 * the result; because closeServersConnection has just set the flag, the details are normally
	 * queued for shutdownCallback.
	 */
	private boolean isRevertingConnection(String username, String webLogin, String pinCode, String OTMCode, boolean moderator, boolean saveSettings) {

		synchronized(mConnectionStateToken) {
			if(mDisconnectingInProgress == true) {
				ANWDebug.log(TAG, "Trying to connect while previous disconnection has not ended yet");
				mConnectAttemptWhileDisconnectionNotEnded = true;
				mCancelledLogin = false;
				mConnectUserName = username;
				mConnectWebLogin = webLogin;
				mConnectPinCode = pinCode;
				mConnectOTMCode = OTMCode;
				mConnectModerator = moderator;
				mConnectSaveSettings = saveSettings;
				return true;
			}
			else {
				return false;
			}
		}
	}
	
	private void shutdown(Context context) {
		
		Log.v(TAG, "shutdown called");
		if(mShutdownCalled == true) {
			return;
		}
		// Set before the branch, so another streaming-stop callback arriving during the web call
		// returns early. shutdownCallback and a successful launch clear it.
		mShutdownCalled = true;
		
		// Can we call the disconnect from server only if we're logged in
		if(NetworkController.getInstance().isConnected(context) && SettingsController.getInstance().settings.loginResponse != null) {
		
			// Call webmethod
			ANWWebServicesController.getInstance().callWebMethod(ANWWebServicesController.WebMethodName.WEBMETHODNAME_DISCONNECT_ANYWHERE);
		}
		else {
			
			// Without network or login, the teardown finishes locally at once.
			shutdownCallback();
		}
	}
		
	/**
	 * Final step of every teardown: it resets the connection state, announces the end, and replays
	 * a queued login if one is waiting.
	 */
	private void shutdownCallback() {

		CommonUrlRequests.shutdown();
		
		ANWConference conference = ANWConferenceController.getInstance().getConference();
		if(conference != null) {
			conference.cleanInstance();
			conference.setIsConnected(false);
			ConnectionController.getInstance().setIsConnected(false);
		}
		
		ANWDebug.log(TAG, "Send event CONNECTION_STATE_DISCONNECTED_ON_END");
		if(MainServiceController.getInstance().getServiceInstance() != null) {
		
			MainServiceController.getInstance().getServiceInstance().raiseEvent(ANWMainServiceCallback.CONNECTION_STATE_DISCONNECTED_ON_END);
		}
		
		boolean restartConnection = false;

		synchronized (mConnectionStateToken) {
			ANWDebug.log(TAG, "shutdownCallback --> mDisconnectingInProgress = false, mConnectAttemptWhileDisconnectionNotEnded="+mConnectAttemptWhileDisconnectionNotEnded + ", mCancelledLogin="+mCancelledLogin);
			// From here a new closeServersConnection can claim a disconnection again.
			mDisconnectingInProgress = false;

			// Replays only when details were queued and no cancel came after them. Example:
			// reconnect queues the details and no cancel follows, so restartConnection becomes
			// true and the queued flag is cleared.
			if (mConnectAttemptWhileDisconnectionNotEnded && !mCancelledLogin) {
				mConnectAttemptWhileDisconnectionNotEnded = false;
				restartConnection = true;
			}
			// The cancel flag is cleared in either case, so one cancel affects only one teardown.
			mCancelledLogin = false;
		}
		
		if(restartConnection == true) {
			ANWDebug.log(TAG, "Restart connection after disconnection");
			String url = SharedPreferencesController.getInstance().getServerUrl(com.sydabex.common.service.MainServiceController.getInstance().getServiceInstance());
			// Runs outside the lock. The argument order puts moderator before the OTM code, which
			// differs from the order in isRevertingConnection.
			ConnectionController.getInstance().loginAttempt(
					url,
					mConnectUserName,
					mConnectWebLogin,
					mConnectPinCode,
					mConnectModerator,
					mConnectOTMCode,
					false,
					mConnectSaveSettings,
					true);
		}
		// Reset last, so a shutdown requested during this method still returns early.
		reInitShutdownCalled();
	}

	@Override
	public void onServerCommandActionOnSuccess(Bundle params) {

	}

	@Override
	public void onServerCommandActionOnSuccessPreCall(MainService service, Bundle params) {

		// ActionCode
		ANWServerCommandsController.ActionCode actionCode = ANWServerCommandsController.ActionCode.getActionCodeFromValue((Integer)params.get("actionCode"));
		// Only a "*" disconnect matters here: it confirms disconnectAll, so this client
		// disconnects too.
		switch(actionCode) {

			case ACTION_DISCONNECT:
				String param = (String)params.get("param");
				if(!TextUtils.isEmpty(param)) {
					if (param.equals("*")) {
						disconnect(false);
					}
				}
				break;
		}
	}

	@Override
	public void onServerCommandActionOnFailed(Bundle params) {

	}

	@Override
	public void onServerCommandActionOnFailedPreCall(MainService service, Bundle params) {

		// ActionCode
		ANWServerCommandsController.ActionCode actionCode = ANWServerCommandsController.ActionCode.getActionCodeFromValue((Integer)params.get("actionCode"));
		switch(actionCode) {

			case ACTION_DISCONNECT:
				// On failure the param arrives as an Object array whose first element is the
				// target; a failed "*" broadcast still disconnects this client.
				String param = ((Object[])params.get("param"))[0].toString();
				if(!TextUtils.isEmpty(param)) {
					if (param.equals("*")) {
						disconnect(false);
					}
				}
				break;
		}
	}
	
	private void waitForModerator(String url, final String name, final boolean moderator) {
		
		// Example: a URL ending in LoginParticipantWithMobileAndAppShareVersion becomes one ending
		// in CheckIfModeratorArrived. Later polls pass the rewritten URL, on which both
		// replacements change nothing.
		final String _url = url.replace("LoginParticipantWithMobile", "CheckIfModeratorArrived").replace("AndAppShareVersion", "");
		Log.d(TAG, "Wait for moderator on " + _url);

		// The poll body is an empty JSON object, "{}".
		RequestBody body = RequestBody.create(JSON, new JSONObject().toString());
		
		Request r = new Request.Builder()
		.url(_url)
		.post(body)
		.build();

		// Asynchronous: the result is handled on the HTTP client's callback thread, not on this
		// caller's thread.
		ConnectionController.getInstance().getHttpClient(false).newCall(r).enqueue(new Callback() {
			@Override
			public void onFailure(@NonNull Call call, @NonNull IOException exception) {
                // A network failure ends polling and reports CONNECTION_ON_FAILURE with an empty
                // bundle.
                com.sydabex.common.service.MainServiceController.getInstance().getServiceInstance().raiseEvent(MainServiceCallback.CONNECTION_ON_FAILURE, new Bundle());
            }

			@Override
			public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

				// The request URL is the rewritten one, so each retry polls the same endpoint.
				parseActionWaitModeratorNew(response.body().string(), call.request().url(), name, moderator);
			}  
		});
	}

	private void parseActionWaitModeratorNew(String response, final HttpUrl url, final String name, final boolean moderator) {

		try {
			LoginWaitModerator login = new LoginWaitModerator(response);
			
			if(login.ErrorStatus == false) {
	
				synchronized(mConnectionStateToken) {
					// A cancel ends the wait and is consumed here.
					if (mCancelledLogin) {
						mCancelledLogin = false;
						return;
					}
				}
				ANWDebug.log(TAG, "Moderator has arrived: " + login.ModeratorIsArrived);
				// Once the moderator is present, login is repeated with only the host of the poll
				// URL and the stored conference ref and PIN, and no OTM code.
				if(login.ModeratorIsArrived == true) {
					
					SettingsController sc = SettingsController.getInstance();
					ConnectionController.getInstance().loginAttempt(
							url.host(),
							name,
							sc.settings.confRef,
							sc.settings.modPIN,
							moderator,
							null,
							false,
							false,
							false);
				}
				else {
					// Not arrived yet: the dialog text is updated and a one-shot poll is scheduled
					// 12 seconds later on a new Timer.
					ANWProgressDialog.getInstance.updateProgressDialogWithID(R.string.login_wait_moderator);
					mWaitForModeratorTimer = new Timer();
					mWaitForModeratorTimer.schedule(new TimerTask() {
					    public void run() {
					    	
					    	try {
								// An exception here is only logged and nothing is rescheduled, so
								// polling stops.
								waitForModerator(url.toString(), name, moderator);
							} catch (Exception e) {
								ANWDebug.log(TAG, e);
							}
					    }
					}, 12000); /* 12000 milliseconds = 12s */
				}
			}
			else {
				
				Bundle bundle = new Bundle();
				// The server's error message is forwarded to listeners under errorMessage.
				bundle.putSerializable("errorMessage", login.ErrorMessage);
                com.sydabex.common.service.MainServiceController.getInstance().getServiceInstance().raiseEvent(MainServiceCallback.CONNECTION_ON_ERROR, bundle);
			}
		}
		catch(Exception e) {
			ANWDebug.log(TAG, "Parse wait moderator: ", e);
			// Any parsing error, or other exception in this method, is reported as
			// CONNECTION_ON_FAILURE.
			com.sydabex.common.service.MainServiceController.getInstance().getServiceInstance().raiseEvent(MainServiceCallback.CONNECTION_ON_FAILURE, new Bundle());
		}
	}
	
	/**
	 * Runs after a successful login. It stores the login in the recent list, updates the settings
	 * from the server response, creates the conference and starts streaming, unless a cancel is
	 * pending.
	 */
	private class AnywhereLaunchTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object[] params) {
			 
			ANWDebug.log(TAG, "XXX AnywhereLaunchTask called");
			
			boolean launchConference = false;
			MainService service = MainServiceController.getInstance().getServiceInstance();

			// Reinit value for new connection
			synchronized(mConnectionStateToken) {
				// A pending cancel is consumed and the conference is not launched.
				if (mCancelledLogin) {
					mCancelledLogin = false;
				}
				else {
					launchConference = true;
				}
			}
		
			if (launchConference == true) {
				
				SettingsController settingsController = SettingsController.getInstance();
	
				// Save login to recent list
				SharedPreferencesController.getInstance().addLoginToList(service, settingsController.settings.confRef);
				
				// Save login given from server
				if (!settingsController.settings.confRef.equals(settingsController.settings.loginResponse.ConferenceRef)) {
					SharedPreferencesController.getInstance().addLoginToList(service, settingsController.settings.loginResponse.ConferenceRef);
				}
	
				// Matching refs mean a standard login. Example: the typed ref equals the response
				// ref, so modPIN becomes the response PinCode and customLogin and customPassword
				// become empty.
				if (settingsController.settings.confRef.equals(settingsController.settings.loginResponse.ConferenceRef)) {
					settingsController.settings.confRef = settingsController.settings.loginResponse.ConferenceRef;
					settingsController.settings.modPIN = settingsController.settings.loginResponse.PinCode;
					settingsController.settings.customLogin = "";
					settingsController.settings.customPassword = "";
				}
				else {
					// Custom login, save what was entered as Custom settings, then update server infos with login reponse
					settingsController.settings.customLogin = settingsController.settings.confRef;
					// Otherwise the typed ref and PIN are kept as custom credentials. The server's
					// values replace them unless the server sent the literal string "null".
					settingsController.settings.customPassword = settingsController.settings.modPIN;
	
					if (!settingsController.settings.loginResponse.ConferenceRef.equals("null"))
						settingsController.settings.confRef = settingsController.settings.loginResponse.ConferenceRef;
	
					if (!settingsController.settings.loginResponse.PinCode.equals("null"))
						settingsController.settings.modPIN = settingsController.settings.loginResponse.PinCode;
				}
	
				
				ANWConferenceController.getInstance().createConference(service, new Utils.Callback() {
					
					@Override
					public void execute(Object object) {

						Log.d(TAG, "XXX Executing callback");
						((MainService)object).raiseEvent(ANWMainServiceCallback.CONNECTION_ON_SUCCESS);
						com.sydabex.common.service.MainServiceController.getInstance().getServiceInstance().postEventBus(InternalMessage.CONNECTION_ON_SUCCESS, null);

						// Streaming and the proximity sensor start only once the conference
						// exists, after the success events are sent.
						ANWStreamingController.getInstance().initialization();
						ANWStreamingController.getInstance().start();
							
						ANWSensorsController.getInstance().initializeProximitySensor();
						// Clears the shutdown guard so a later teardown of this session can run.
						reInitShutdownCalled();
					}
					
					@Override
					public void failed(Object object, Throwable throwable) { }
				});

				// Marked connected right after createConference returns, whether or not its
				// callback has run yet.
				ANWConferenceController.getInstance().getConference().setIsConnected(true);
				ConnectionController.getInstance().setIsConnected(true);
				ANWController.getInstance().sendAction_sendAck();
			}
			return null;
		}
	}

	/**
	 * ASYNC mode delivers each event on a background thread, so this handler does not run on the
	 * posting thread.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onEventReceived(InternalEvent event) {

		Log.d(TAG, "XXX onEventReceived called: " + event.getType());

		try {
			Bundle bundle = event.getBundle();
			switch (event.getType()) {
				case LOGIN_ON_SUCCESS: {

					// Vision logins are not handled by this controller.
					boolean isVision = bundle.getBoolean("isVision");
					if (isVision) {
						return;
					}

					// Launches conference
					if (MainServiceController.getInstance().isServiceRunning()) {
						// With the service already running the task starts at once on the thread
						// pool; otherwise it is handed to initController with the context.
						AnywhereLaunchTask task = new AnywhereLaunchTask();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						return;
					}

					MainServiceController.getInstance().initController(mContext, new AnywhereLaunchTask());
					break;
				}

				case CALCULATE_PERMISSIONS: {

					// A new login clears a cancel that nothing consumed.
					synchronized (mConnectionStateToken) {
						mCancelledLogin = false;
					}

					boolean isVision = bundle.getBoolean("isVision");
					String url = bundle.getString("url");
					if (isVision || TextUtils.isEmpty(url)) {
						return;
					}
					// Launches http-client
					SettingsController info = SettingsController.getInstance();
					// The HTTP client gets the login's security key and server address before any
					// relaunch.
					ANWHttpClient.HTTP_CLIENT.setSecurityKey(info.settings.loginResponse.SecurityKey);
					ANWHttpClient.HTTP_CLIENT.setServerAddress(url);

					// Only a session ended by reconnect is relaunched here; a normal login
					// launches on LOGIN_ON_SUCCESS.
					if (wasSessionOver()) {

						// Launches conference
						if (MainServiceController.getInstance().isServiceRunning()) {
							AnywhereLaunchTask task = new AnywhereLaunchTask();
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							break;
						}

						MainServiceController.getInstance().initController(mContext, new AnywhereLaunchTask());
					}
					break;
				}

				case CONNECTION_ON_WAIT_MODERATOR: {

					synchronized (mConnectionStateToken) {
						// Clears any stale cancel so the new poll is not stopped at its first
						// response.
						mCancelledLogin = false;
					}
					Bundle bundle1 = event.getBundle();
					waitForModerator(bundle1.getString("url"), bundle1.getString("name"), bundle1.getBoolean("moderator"));
					break;
				}

				case CANCEL_LOGIN_IN_PROGRESS:

					synchronized (mConnectionStateToken) {
						// A poll response or launch task still in flight sees this flag and stops.
						mCancelledLogin = true;
					}
					if (mWaitForModeratorTimer != null) {
						// Cancelling the timer stops the next scheduled poll; purge drops the
						// cancelled task from its queue.
						mWaitForModeratorTimer.cancel();
						mWaitForModeratorTimer.purge();
						mWaitForModeratorTimer = null;
					}
					break;

				case WEBMETHOD_CALLED_ON_SUCCESS:
				// Both outcomes of the disconnect web method finish the teardown, so a failed
				// server call still clears mDisconnectingInProgress.
				case WEBMETHOD_CALLED_ON_FAILED: {

					ANWWebServicesController.WebMethodName methodName = ANWWebServicesController.WebMethodName.getWebMethodNameFromValue((Integer) bundle.get("webmethodName"));
					switch (methodName) {
						case WEBMETHODNAME_DISCONNECT_ANYWHERE:
							shutdownCallback();
							break;
					}
				}
			}
		}
		catch (Exception e) {
			// Errors are only logged, so a failing event leaves its work undone without notifying
			// listeners.
			Log.e(TAG, "XXX onEventReceived error: " + e);
		}
	}
}
