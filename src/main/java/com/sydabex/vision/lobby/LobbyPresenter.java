package com.sydabex.vision.lobby;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.sydabex.common.controllers.SettingsController;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionConnectionController;
import com.sydabex.vision.controllers.VisionNetworkController;
import com.sydabex.vision.controllers.WebRTCController;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.service.MainServiceController;

import org.greenrobot.eventbus.Subscribe;

public class LobbyPresenter implements LobbyContract.Presenter
{
	private final        String TAG = LobbyPresenter.class.getSimpleName();
	
	/**
	 * Auto connection task
	 */
	private ConnectionTask mConnectionTask = null;
	
	/**
	 * True once the automatic connection attempt has been cancelled.
	 */
	private boolean mAutoConnectionCancelled = false;
	/**
	 * True once the SDP has been sent
	 */
	private boolean mSdpSent = false;
	
	/**
	 * used to prevent sending two connection tasks
	 */
	private       boolean mWaitForConnection        = false;
	private final String  mConnectionToken          = "mConnectionToken";
	/**
	 * True once the user asked to enter manually
	 */
	private       boolean mManualEnter              = false;
	/**
	 * In the eco mode, before sending the sdp and entering the conference, the peer connection is disposed
	 */
	private       boolean mIsEnteringInEcoMode      = false;
	/**
	 * True when the user entered a conference in low consumption mode disposing the peer connection.
	 */
	private       boolean mReconnectingAfterDispose = false;
	/**
	 * True while the peer connection has to be disposed before entering the conference; cleared once disposed.
	 */
	private       boolean disposePeerConnectionBeforeEnteringConf = false;
	/**
	 * This set to true after the first AUTOLOGIN_TIME
	 */
	private boolean mAlreadyWaitedOnce    = false;
	/**
	 * Used to prevent launching the error several times when network goes unavailable
	 */
	private boolean mConnectionErrorSent = false;
	private String phoneNumberToCall = "";
	// how long we wait before starting sending the SDP
	private final static       int   AUTOLOGIN_TIME                 = 5000; // ms
	private static final       float BATTERY_PERCENTAGE_FORCE_ECO_MODE  =  30;
	// view we are linking this presenter to
	private LobbyContract.View mView;
	
	/**
	 * Registers with the event bus on construction; the registration is removed on
	 * WEBRTC_CONNECTED or through unregisterToEventBus.
	 */
	LobbyPresenter( @NonNull LobbyContract.View view )
	{
		mView = view;
		mView.setPresenter( this );
		MainServiceController.getInstance().registerToEventBus( this );
	}
	
	public void start()
	{
		Log.d(TAG, "start called");
		
		// show animation until we receive connected state
		mView.startConnectionAnimation();
		
		// autoconnection is not cancelled
		mAutoConnectionCancelled = false;
		// haven't waited once yet
		mAlreadyWaitedOnce = false;
		// no error sent yet
		mConnectionErrorSent = false;
		
		
		// Set from settings before the peer connection is built; the battery and network checks
		// below may then force eco mode.
		WebRTCController.getInstance().setLowConsumptionMode( SettingsController.getInstance().settings.globalVideoTweakMode );
		WebRTCController.getInstance().initializePeerConnection();
		
		// check batterymanager.EXTRA_LEVEL 0% -> 100%
		IntentFilter ifilter = new IntentFilter( Intent.ACTION_BATTERY_CHANGED );
		// A null receiver only reads the last battery broadcast and leaves nothing registered.
		Intent batteryStatus = MainServiceController.getInstance().getServiceInstance().registerReceiver( null, ifilter );
		float batteryLevel = 0;
		if ( batteryStatus != null )
		{
			int level = batteryStatus.getIntExtra( BatteryManager.EXTRA_LEVEL, -1 );
			int scale = batteryStatus.getIntExtra( BatteryManager.EXTRA_SCALE , -1 );
			// Percentage of the reported scale, e.g. level 15 of scale 50 gives 30. Without a
			// battery intent the level stays 0, which is below the threshold and forces eco mode.
			batteryLevel = ( (float)level / scale) * 100;
		}
		// check if we are using wifi net: if not and we are not on 4G, force eco mode
		boolean forceEcoMode = false;
		if ( !VisionNetworkController.getInstance().isUsingWIFI( null ) )
		{
			String networkClass = VisionNetworkController.getInstance().getNetworkClass( null );
			if ( !networkClass.equals( "4G" ) )
				forceEcoMode = true;
		}
		// Eco mode is forced below 30 percent battery or on any mobile network other than 4G. The
		// user cannot refuse it.
		if ( batteryLevel < BATTERY_PERCENTAGE_FORCE_ECO_MODE || forceEcoMode )
		{
			mIsEnteringInEcoMode               = true;
			disposePeerConnectionBeforeEnteringConf = true;
			// force eco mode, the user can't say no
			mView.forceEcoMode();
		}
		
	}
	
	@SuppressWarnings( "unchecked" )
	private class ConnectionTask extends AsyncTask< String, Void, Void >
	{
		@Override
		protected Void doInBackground( String... sdps )
		{
			try
			{
				Log.d(TAG, "XXX Lobby ConnectionTask start");
				if ( !mManualEnter && !mAlreadyWaitedOnce )
				{
					// Only the first automatic attempt waits AUTOLOGIN_TIME (5 seconds).
					// Cancelling the task interrupts this sleep, which ends the task without
					// sending.
					Thread.sleep( AUTOLOGIN_TIME );
					mAlreadyWaitedOnce = true;
				}
				Log.d(TAG, "XXX Lobby ConnectionTask continuing");
				// Checked again after the wait because the user may have cancelled during it. A
				// manual enter overrides the cancellation.
				if ( !mAutoConnectionCancelled || mManualEnter )
				{
					// In eco mode this pass sends no SDP. It disposes the peer connection, clears
					// mWaitForConnection so a later call can start a new task, and marks the
					// reconnect so sendSdpIfReady still accepts it after a cancel.
					if ( disposePeerConnectionBeforeEnteringConf )
					{
						Log.d(TAG, "XXX disposePeerConnectionBeforeEnteringConf");
						WebRTCController.getInstance().disposePeerConnection( false, true );
						WebRTCController.getInstance().setLowConsumptionMode( true );
						disposePeerConnectionBeforeEnteringConf = false;
						mReconnectingAfterDispose = true;
						mWaitForConnection = false;
					}
					else
					{
						Log.d(TAG, "XXX sendConnection called");
						// mSdpSent is set only if sendConnection returns. If it throws, the flag
						// stays false and the error is only logged.
						WebRTCController.getInstance().sendConnection( MainServiceController.getInstance().getServiceInstance(), sdps[0] );
						mSdpSent = true;
						mReconnectingAfterDispose = false;
					}
				}
				else
				{
					Log.d(TAG, "XXX Not sending SDP, mAutoConnectionCancelled=" + mAutoConnectionCancelled + ", manualEnter " + mManualEnter  );
				}
			}
			catch ( InterruptedException iE )
			{
				Log.d(TAG, "Autologin cancelled by user");
			}
			catch ( Exception exc )
			{
				Log.e(TAG, "" + exc);
				mWaitForConnection = false;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute( Void aVoid )
		{
			super.onPostExecute( aVoid );
			// Lets sendSdpIfReady start another task, but only once mWaitForConnection has also
			// been cleared.
			mConnectionTask = null;
		}
	}
	
	public void sendSdpIfReady( boolean manualOrDial )
	{
		Log.d(TAG, "sendSdpIfReady called");
		// A manual enter stays set for the life of this presenter and skips both the initial wait
		// and any cancellation.
		if ( manualOrDial )
			mManualEnter = true;
		VisionConference conference = VisionConferenceController.getInstance().getConference();
		// connect unless we are a participant of a locked conference, only while the auto connection is still allowed,
		// the user enters manually or we are reconnecting after a dispose, and the SDP is not sent yet
		if ( conference != null && conference.getMyWebUser() != null &&
			 !( conference.getMyWebUser().isParticipant() && conference.isLockState() ) &&
			 ( !mAutoConnectionCancelled || mManualEnter || mReconnectingAfterDispose ) &&
			 !mSdpSent )
		{
			String tempSdpGenerated = WebRTCController.getInstance().getLocalSdpGenerated();
			if ( !TextUtils.isEmpty( tempSdpGenerated ) )
			{
				boolean iceGatheringCompleted = WebRTCController.getInstance().isIceGatheringCompleted();
				// start the progress circle
				mView.startConnectionAnimation();
				
				// if we are entering in low consumption mode, we just have to dispose the peer connection
				if ( disposePeerConnectionBeforeEnteringConf && mManualEnter )
				{
					// the pending task holds the SDP of the connection disposed below
					if ( mConnectionTask != null )
					{
						mConnectionTask.cancel( true );
						mConnectionTask = null;
					}
					WebRTCController.getInstance().setLowConsumptionMode( true );
					WebRTCController.getInstance().disposePeerConnection( false, true );
					mWaitForConnection = false;
					disposePeerConnectionBeforeEnteringConf = false;
					mReconnectingAfterDispose = true;
				}
				else if ( iceGatheringCompleted )
				{
					// Testing the task and mWaitForConnection under the lock keeps two callers
					// from both starting a task.
					synchronized ( mConnectionToken )
					{
						if ( mConnectionTask == null && !mWaitForConnection )
						{
							mConnectionTask = new ConnectionTask();
							mConnectionTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, tempSdpGenerated );
							mWaitForConnection = true;
						}
					}
				}
			}
		}
		else
			Log.d(TAG, "XXX Not connecting, mAutoConnectionCancelled=" + mAutoConnectionCancelled + ", manualOrDial=" + manualOrDial + ", mSdpSent=" + mSdpSent + ", mReconnectingAfterDispose=" + mReconnectingAfterDispose );
	}
	
	/**
	 * Before the SDP is sent any call cancels; afterwards only a back press does, and it also
	 * disconnects the remote session. Repeated calls do nothing once cancelled. Returns true when
	 * no SDP was sent, so leaving ends nothing.
	 */
	public boolean cancelConnectionAttempt( boolean fromBackPressed )
	{
		Log.d(TAG, "XXX cancelConnectionAttempt called");
		
		// Once the SDP is sent, only cancel when fromBackPressed is set
		if ( ( !mSdpSent || fromBackPressed ) && !mAutoConnectionCancelled )
		{
			// disconnect from eventual remote session
			if ( mSdpSent )
				VisionConnectionController.getInstance().disconnect( false );
			
			// stop the progress circle
			mView.stopConnectionAnimation();
			
			// stop the connection task which was waiting to be called
			if ( mConnectionTask != null )
			{
				// cancel(true) interrupts the sleeping thread. onPostExecute does not run for a
				// cancelled task, so the field is cleared here instead.
				mConnectionTask.cancel( true );
				mConnectionTask = null;
			}
			
			// we are not waiting for connection anymore
			mWaitForConnection = false;
			
			// cancel connection
			mAutoConnectionCancelled = true;
		}
		// return true if we can go back without ending anything
		return !mSdpSent;
	}
	
	/**
	 * Ready means my web user is known, ICE gathering is complete and no SDP was sent;
	 * sendSdpIfReady applies the remaining checks.
	 */
	private boolean canSendSdpIfReady()
	{
		VisionConference conference               = VisionConferenceController.getInstance().getConference();
		boolean          iceGatheringCompleted    = WebRTCController.getInstance().isIceGatheringCompleted();
		if ( conference != null && conference.getMyWebUser() != null && iceGatheringCompleted && !mSdpSent )
			return true;
		return false;
	}
	
	/**
	 * Help method to unregister from event bus
	 */
	public void unregisterToEventBus()
	{
		MainServiceController.getInstance().unregisterToEventBus( this );
	}
	
	public boolean isEnteringInEcoMode()
	{
		return mIsEnteringInEcoMode;
	}
	
	/**
	 * Keeps both flags equal, so turning eco mode on makes the next connection step dispose the
	 * peer connection.
	 */
	public void setEnteringInEcoMode( boolean enableEcoMode )
	{
		mIsEnteringInEcoMode = enableEcoMode;
		disposePeerConnectionBeforeEnteringConf = enableEcoMode;
	}
	
	/**
	 * True if we already sent the sdp, connection is likely starting
	 */
	public boolean isSdpSent()
	{
		return mSdpSent;
	}
	
	
	
	/**
	 * Listens to events from the event bus
	 *
	 * @param customEvent the received action
	 */
	@Subscribe
	public void onEventReceived( final MainServiceController.CustomEvent customEvent )
	{
		Log.d(TAG, "onEventReceived, " + customEvent.getType() );
		
		switch ( customEvent.getType() )
		{
			// got my data, so I can enter the auto-login loop
			case USER_UPDATED:
				if ( canSendSdpIfReady() )
					sendSdpIfReady( false );
				break;
			
			// report the connection error only once
			case NETWORK_UNAVAILABLE:
				if ( !mConnectionErrorSent )
				{
					mView.connectionError();
					mConnectionErrorSent = true;
				}
				break;
			case WEBRTC_ICE_GATHERING_COMPLETE:
				// create the task to send the sdp
				if ( canSendSdpIfReady() )
					sendSdpIfReady( false );
				break;
			
			// Resets the send state and unregisters, so this presenter receives no further events
			// after connecting.
			case WEBRTC_CONNECTED:
				mView.goToMainActivity();
				mWaitForConnection = false;
				mAutoConnectionCancelled = false;
				mSdpSent = false;
				unregisterToEventBus();
				break;
			default:
				break;
		}
		
	}
}
