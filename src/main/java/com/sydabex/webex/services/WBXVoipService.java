/*
 * Runs one VoIP call at a time on a dedicated audio-priority background thread. Public methods,
 * reached through the binder or through start intents (including the notification buttons), post a
 * Message whose arg1 code ServiceHandler maps to an action on its WBXVoip instance. ServiceHandler
 * also listens for WBXVoip connection-state changes, moving the service into the foreground once
 * connected and updating the shared isRunning flag. Each change is announced as a local broadcast.
 * Device audio mode, ringer mode and speakerphone are captured in onCreate and put back in
 * onDestroy.
 */
package com.sydabex.webex.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.controllers.ANWNotificationsController;
import com.sydabex.common.service.MainService;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.webex.activities.WBXVoipActivity;
import com.sydabex.webex.models.WBXVoip;
import com.sydabex.webex.models.WBXVoipConnectStateEvent;

/**
 * This class is the service used to manage the VoIP connection
 */
@SuppressWarnings({"WeakerAccess", "MissingPermission"})
public class WBXVoipService extends Service {

	private final String TAG = "WBXSampleVoipService"; 

	/** Handler linked with a UI thread */
	protected Handler mUIHandler;
	
	/** Handler used to process messages in a service thread */
	protected ServiceHandler mServiceHandler;
	
	/** Binder used to create a link between this service and activities */
	protected WBXVoipBinder mBinder = new WBXVoipBinder();
	
	/** Used to store audio system settings */
	protected AudioServiceState mAudioServiceState = new AudioServiceState();

	// Set true on CONNECTING or CONNECTED and false on DISCONNECTED, on stopAll or on a failed
	// connect; ServiceHandler.start refuses a new call while it is true.
	protected Boolean isRunning = false;


	/**
	 * Broadcast an event
	 */
	protected void FireEvent(Intent i) {
		// Delivery stays inside this process; WBXVoipServiceConnection registers for these action
		// strings and turns them into listener calls.
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
	}
	
	/**
	 * Returns the connection state of Voip service
	 * @return true if connected, false if not
	 */
	public Boolean IsVoipConnected() {
		// Reads state synchronously through a synchronized handler method instead of queuing a
		// message, so the answer reflects the call state at the moment of asking.
		return mServiceHandler.isVoipConnected();
	}

	/**
	 * Create the service notification
	 */
	protected Notification BuildNotification() {
		String CHANNEL_ID = ANWNotificationsController.getInstance().getChannelId(getApplicationContext());
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,CHANNEL_ID);

		
		// Call action on notification            
		Intent notificationIntent = new Intent(this, WBXVoipService.class);
		// onStartCommand reads this action back: it ends a connected call, or otherwise just drops
		// the foreground state.
		notificationIntent.setAction("action_button_call");
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, notificationIntent, 0x01);
		mBuilder.addAction(R.drawable.ic_call_end, getString(R.string.dialog_get_called_voip_disconnect), pendingIntent);
		
		// Speaker action on notification
		notificationIntent.setAction("action_button_speaker");
		pendingIntent = PendingIntent.getService(this, 0, notificationIntent, 0x01);
		mBuilder.addAction(R.drawable.ic_vibration_white, getString(R.string.wbx_notification_speaker_mode), pendingIntent);
		
		// Intent to return to the VoIP activity
		Intent notificationReturnVisionIntent = new Intent();
		notificationReturnVisionIntent.setAction("action_service");
		// BuildNotification is only called from the CONNECTED branch, which runs before
		// DISCONNECTED clears this static uri.
		notificationReturnVisionIntent.setData(Uri.parse(WBXVoipActivity.uri));
		notificationReturnVisionIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent servicePendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationReturnVisionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setTicker(getString(R.string.notification_permanent));
		mBuilder.setPriority(10);
		mBuilder.setContentTitle(getString(R.string.notification_permanent));
		mBuilder.setContentText(getString(R.string.action_backToWebEx));
		ANWNotificationsController.getInstance().addIcon(mBuilder, getApplicationContext());		mBuilder.setOngoing(true);
		mBuilder.setContentIntent(servicePendingIntent);
		return (mBuilder.build());
	}

	/**
	 * Send a DTMF
	 * @param str DTMF
	 */
	public void SendDTMF(String str) {
		ANWDebug.log(TAG,"WBXVoipService.SendDTMF");
		
		Message msg = mServiceHandler.obtainMessage();
		// Code 5 reaches ServiceHandler.sendDTMF, which reads the "dtmf" key set below; these
		// codes must match the switch in handleMessage.
		msg.arg1 = 5;
		
		Bundle data= new Bundle();
		data.putString("dtmf", str);
		msg.setData(data);
		
		mServiceHandler.sendMessage(msg);
	}
	
	/**
	 * Start Voip service and initiates a new call
	 */
	public void Start(Bundle extra) {
		ANWDebug.log(TAG,"WBXVoipService.Start");
		
		Message msg = mServiceHandler.obtainMessage();
		// Code 1 reaches ServiceHandler.start, which reads protocol, serverAddr, token, proxy,
		// attendeeID, isMod, os and version from this bundle.
		msg.arg1 = 1;
		msg.setData(extra);
		mServiceHandler.sendMessage(msg);
	}

	public boolean IsRunning() {
		return isRunning;
	}

	/**
	 * Is voip ear speaker on
	 * @return true if on, otherwise false
	 */
	public boolean GetEarSpeakerState() {
		return mServiceHandler.getEarSpeakerState();
	}
	
	/**
	 * Stop Voip service
	 */
	public void Stop() {

		ANWDebug.log(TAG,"WBXVoipService.Stop");
		
		Message msg = mServiceHandler.obtainMessage();
		// Code 2 reaches stopAll, which ends the call and also stops the whole service.
		msg.arg1 = 2;
		mServiceHandler.sendMessage(msg);
	}
	
	/**
	 * Stop Voip call
	 */
	public void StopCall() {

		ANWDebug.log(TAG,"WBXVoipService.StopCall");		
		Message msg = mServiceHandler.obtainMessage();
		// Code 4 reaches stopCall, which ends the call but leaves the service and its thread
		// alive.
		msg.arg1 = 4;
		mServiceHandler.sendMessage(msg);
	}
	
	/**
	 * Toggle Voip call on ear or high speaker
	 */
	public void ToggleCallOnEarSpeaker() {		
		ANWDebug.log(TAG,"WBXVoipService.ToggleCallOnEarSpeaker");
		Message msg = mServiceHandler.obtainMessage();
		// Code 6 reaches toggleSpeaker; the actual switch happens later on the service thread.
		msg.arg1 = 6;
		mServiceHandler.sendMessage(msg);
	}

	// Phones use MODE_NORMAL for the loudspeaker and MODE_IN_COMMUNICATION for the earpiece.
	// Tablets always get MODE_IN_COMMUNICATION, whatever the argument. Failures are only logged,
	// so a refused mode change never interrupts call handling.
	protected void setHardwareVolumeButtons(boolean isHighSpeaker) {
		try {
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (!MainService.isTablet && isHighSpeaker) {
				ANWDebug.log(TAG, "setHardwareVolumeButtons Change for high speaker");
				am.setMode(AudioManager.MODE_NORMAL);
			} else {
				ANWDebug.log(TAG, "setHardwareVolumeButtons Change for ears speaker");
				am.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
		}
		catch(Exception ex) {
			ANWDebug.log(TAG,"Failed to setHardwareColume:" + isHighSpeaker, ex);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		ANWDebug.log(TAG,"WBXVoipService.OnBind");
		return mBinder;
	}
	
	@Override
	public void onCreate() {		
		super.onCreate();
		
		ANWDebug.log(TAG,"WBXVoipService.OnCreate");
		
		// Captured before any call changes the audio mode, so RestoreState in onDestroy returns
		// the device to its pre-call settings.
		mAudioServiceState.SaveState();
		
		// Created without a looper on the main thread that runs onCreate, so MakeToast posts land
		// on a thread that can show toasts.
		mUIHandler = new Handler();
		
		// All call work is serialized on this one thread, so binder callers and onStartCommand
		// never block on network or audio setup.
		HandlerThread thread = new HandlerThread("ServiceThread",
	            Process.THREAD_PRIORITY_AUDIO);
	    thread.start();
	    
		Looper looper = thread.getLooper();
	    mServiceHandler = new ServiceHandler(looper);
	    
		// Sent only after mServiceHandler exists, so listeners reacting to it can call the public
		// methods at once.
		FireEvent(new Intent("action_service_started"));
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
					
		ANWDebug.log(TAG,"WBXVoipService.OnStartCommand");
		
		// Two independent dispatch paths: a string action from notification buttons and an int
		// "action_service" extra from explicit start intents; one intent may trigger both.
		if (intent.getAction() != null) {

			switch (intent.getAction()) {
				case "action_button_speaker":
					this.ToggleCallOnEarSpeaker();
					break;

				case "action_button_call":
					// Connected: Stop tears down the call and the service. Not connected: only the
					// ongoing notification is removed, and a call-stopped event still resets
					// listeners.
					if (mServiceHandler.isVoipConnected())
							this.Stop();
						else {
							stopForeground(true);
							FireEvent(new Intent("action_service_call_stopped"));
						}
					break;
				default:
					break;
			}
		}
		
		// A missing extra yields 0, which matches no case. Codes 1 and 3 both start a call; only 1
		// skips intents without extras.
		int action = intent.getIntExtra("action_service", 0);		
		
		switch (action) {
		case 1:
			if (intent.getExtras() != null)
				this.Start(intent.getExtras());
			break;
		case 2:
			this.Stop();
			break;
		case 4:
			this.StopCall();
			break;
		case 3:
			this.Start(intent.getExtras());
			break;
		case 6:
			this.ToggleCallOnEarSpeaker();
			break;
		}
		
		// The system will not recreate the service after killing it, so a call never resumes
		// without a new start request.
		return (START_NOT_STICKY);
	}
	
	@Override
	public void onDestroy() {
		
		ANWDebug.log(TAG,"WBXVoipService.OnDestroy");
		
		// Only enqueues code 2; the teardown itself runs later on the service thread.
		this.Stop();
		stopForeground(true);
		stopSelf();
		
		// Runs immediately on the main thread, so it may restore audio settings before the queued
		// stopAll has finished on the service thread.
		mAudioServiceState.RestoreState();
		
		// Let the queued stop message run, then end the service thread.
		mServiceHandler.getLooper().quitSafely();
		
		FireEvent(new Intent("action_service_stopped"));
		
		super.onDestroy();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		
		ANWDebug.log(TAG,"WBXVoipService.OnUnbind");		

		return (super.onUnbind(intent));
	}
	
	// Owns the single WBXVoip instance, processes every queued command on the service thread, and
	// is registered as that instance's state listener.
	private final class ServiceHandler extends Handler implements WBXVoipConnectStateEvent {
			
		public ServiceHandler(Looper looper) {
			super(looper);
			
			WBXVoipInstance = new WBXVoip();
		}

		@Override
		public void VoipConnectStateChanged(WBXVoip.voipCallState state,
											WBXVoip.voipCallState stateOld) {
						
			// TIMEOUT only warns; DISCONNECTED clears foreground, isRunning and the activity's
			// static cross-launch fields; CONNECTED goes foreground and announces the call.
			switch (state) 
			{
				case TIMEOUT:
					ANWDebug.log(TAG, "WBXVoipService.VoipConnectStateChanged (TIMEOUT)");
					MakeToast(R.string.vision_dialog_lost_connection, Toast.LENGTH_LONG);
					break;
				case DISCONNECTED:
					ANWDebug.log(TAG, "WBXVoipService.VoipConnectStateChanged (DISCONNECTED)");
					stopForeground(true);
					isRunning = false;
					// Disable web ex cross launching
					WBXVoipActivity.uri = null;
					WBXVoipActivity.isWebExCrossLaunched = false;
					FireEvent(new Intent("action_service_call_stopped"));

					// A drop straight from CONNECTING means the call never came up, so the user
					// also gets the lost-connection toast.
					if (stateOld == WBXVoip.voipCallState.CONNECTING)
						MakeToast(R.string.vision_dialog_lost_connection, Toast.LENGTH_LONG);
					break;
				case CONNECTING:
					isRunning = true;
					break;
				case CONNECTED:
					ANWDebug.log(TAG, "WBXVoipService.VoipConnectStateChanged (CONNECTED)");

					// Display notification to return to the VoIP activity
					startForeground(0x01, BuildNotification());
					isRunning = true;
					FireEvent(new Intent("action_service_call_started"));
					break;
				default:
					break;
			}
		}
		
		/**
		 * Field initializers run before the constructor body, so this null is replaced by the
		 * constructor's new WBXVoip, which is then reused for every call.
		 */
		WBXVoip WBXVoipInstance = null;
		
		@Override
		public void handleMessage(Message msg) {			
			// Unknown codes are ignored; code 3 never arrives here because onStartCommand turns it
			// into Start with code 1.
			switch (msg.arg1) {
				case 1:
					this.start(msg.getData());
				break;
				case 2:
					this.stopAll();
				break;
				case 4:
					this.stopCall();
					break;
				case 5:
					this.sendDTMF(msg.getData());
					break;
				case 6:
					this.toggleSpeaker();
					break;
			}
		}

		/**
		 * Sends the string resource id under the "error" extra, so a listener's onError receives
		 * it in its Bundle.
		 */
		private void FireError(int resId) {
						
			ANWDebug.log(TAG,"An error occured in WBXVoipService (" + resId + ")");

			Intent intent = new Intent("action_service_error");
			intent.putExtra("error", resId);
			FireEvent(intent);
		}

		/**
		 * Toasts must be shown from a looper thread with UI access, so the work is posted to
		 * mUIHandler; final copies let the anonymous Runnable capture the values.
		 */
		private void MakeToast(int resId,int duration) {
			final int finalResId = resId;
			final int finalDuration = duration;
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(WBXVoipService.this, getString(finalResId), finalDuration).show();
				}
			});
		}

		/**
		 * Initiate and connect a new VoIP call
		 */
		public void start(Bundle data) {
			
			// Refuses a second call while one is connected or still connecting, as signalled by
			// isRunning.
			if (WBXVoipInstance.GetVoipCallState() != WBXVoip.voipCallState.CONNECTED && !isRunning) {

				WBXVoipInstance.InitVoip(data.getString("protocol"),
						data.getString("serverAddr"),
						data.getString("token"),
						data.getString("proxy"),
						data.getString("attendeeID"),
						data.getBoolean("isMod"),
						data.getString("os"),
						data.getString("version"),
						MainService.isTablet);

				// The listener is attached before Connect, so the CONNECTING and CONNECTED
				// transitions reach VoipConnectStateChanged.
				WBXVoipInstance.SetConnectStateEvent(this);

				// Passing false selects MODE_IN_COMMUNICATION, so every call starts on the
				// earpiece mode.
				setHardwareVolumeButtons(false);

				try {
					// Try to connect
					if (WBXVoipInstance.Connect()) {
						// CallMeBack runs only when Connect reports success. Any exception
						// disposes the instance, broadcasts call-stopped and clears isRunning so a
						// retry is accepted.
						WBXVoipInstance.CallMeBack();
					}
				} catch (Exception e) {
					this.stopCall();
					isRunning = false;
				}
			}
			else
			{
				ANWDebug.log(TAG, "An error occured while starting new call: Can't start a new call, one is already running.");	
				MakeToast(R.string.voip_call_disconnected, Toast.LENGTH_LONG);
			}
		}

		/**
		 * Stop Voip call 
		 */
		public void stopCall() {
			
			// Broadcasts call-stopped even if no call was active, so listeners can always reset
			// their UI from it.
			WBXVoipInstance.Dispose();

			stopForeground(true);

			FireEvent(new Intent("action_service_call_stopped"));
		}
		
		/**
		 * Stop completely WBXVoipService
		 */
		public void stopAll() {
					
			this.stopCall();
			
			// Ends the service, which leads the system to run onDestroy and its audio restore.
			stopSelf();
			isRunning = false;
		}

		public void sendDTMF(Bundle data) {
			
			WBXVoipInstance.sendDTMF(data.getString("dtmf"));
		}

		/**
		 * Synchronized because it is called from the binder caller's thread rather than the
		 * service thread.
		 */
		public synchronized boolean isVoipConnected() {
			
			if (WBXVoipInstance != null)
				return (WBXVoipInstance.GetVoipCallState() == WBXVoip.voipCallState.CONNECTED);
			else
				return (false);
		}

		public synchronized boolean getEarSpeakerState() {
			
			if (WBXVoipInstance != null)
				return (WBXVoipInstance.GetEarSpeakerState());
			else
				return (false);
		}

		public void toggleSpeaker() {
			
			if (WBXVoipInstance == null)
				return;
			
			// Example on a phone: earpiece on (true) switches off, and
			// setHardwareVolumeButtons(true) picks MODE_NORMAL; false switches to earpiece with
			// MODE_IN_COMMUNICATION. Tablets pass true, but the mode stays MODE_IN_COMMUNICATION
			// there.
			Boolean isPlayback = WBXVoipInstance.GetEarSpeakerState();

			WBXVoipInstance.setVoipCallOnEarSpeaker(!isPlayback);

			if (MainService.isTablet)
				setHardwareVolumeButtons(true);
			else
				setHardwareVolumeButtons(isPlayback);

			// The event carries no extras; listeners read the new state back through
			// GetEarSpeakerState.
			WBXVoipService.this.FireEvent(new Intent("action_service_speaker_changed"));
		}
	}
	
	// Returning the service instance lets bound clients in this process call its public methods
	// directly.
	public class WBXVoipBinder extends Binder {

		public WBXVoipService getService() {
			return WBXVoipService.this;
		}
	}
	
	private class AudioServiceState {

		/**
		 * Guards the snapshot: a second SaveState keeps the first values until RestoreState clears
		 * the flag.
		 */
		boolean isSet = false;
		int audioMode,ringerMode;
		boolean speakerOn;

		public void SaveState() {

			if (isSet)
				return;

			AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

			audioMode = audio.getMode();
			ringerMode = audio.getRingerMode();
			speakerOn = audio.isSpeakerphoneOn();

			isSet = true;
		}

		public void RestoreState() {

			AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

			audio.setMode(audioMode);
			audio.setRingerMode(ringerMode);
			audio.setSpeakerphoneOn(speakerOn);

			isSet = false;
		}
	}
}
