/*
 * Watches network and server reachability for the main service and turns changes into
 * NETWORK_AVAILABLE and NETWORK_UNAVAILABLE service events. getInstance hooks the singleton up
 * lazily, registering it as a service listener and a connectivity broadcast receiver once the
 * service exists. checkConnection probes the server's HTTPS port. When the probe fails, it can
 * start a one-second polling timer that keeps raising events until the server answers or the
 * connection is torn down. Small helpers report Wi-Fi use, the mobile network generation and
 * whether any network is connected.
 */
package com.sydabex.vision.controllers;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;
import com.sydabex.vision.service.eventListeners.IConnectionStateListener;
import com.sydabex.vision.util.NetworkStateReceiver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Timer;
import java.util.TimerTask;

public class VisionNetworkController implements NetworkStateReceiver.INetworkStateReceiverListener, IConnectionStateListener
{
	private static final String TAG = VisionNetworkController.class.getSimpleName();

	// region Constructor and singleton management

	public static VisionNetworkController getInstance()
	{
		VisionNetworkController instance = LazyHolder.INSTANCE;

		// Registration is retried on every getInstance call, so an instance fetched before the
		// service starts is not yet listening.
		instance.checkServiceListener();

		return instance;
	}

	private static class LazyHolder
	{
		static final VisionNetworkController INSTANCE = new VisionNetworkController();
	}

	/**
	 * Guards against registering the listener and receiver more than once.
	 */
	private boolean mServiceListenerLoaded = false;

	private void checkServiceListener()
	{
		if (!mServiceListenerLoaded)
		{
			MainService service = MainServiceController.getInstance().getServiceInstance();
			// The flag stays false here, so a later getInstance call retries once the service is
			// up.
			if (service == null)
				return;
			MainServiceController.getInstance().addServiceListener(this);
			NetworkStateReceiver internetReceiver = new NetworkStateReceiver();
			internetReceiver.addListener(this);

			// The receiver is registered on the service context for CONNECTIVITY_ACTION broadcasts
			// and calls networkAvailable or networkUnavailable below.
			service.registerReceiver(internetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			mServiceListenerLoaded = true;
		}//if
	}

	public void removeServiceListener()
	{
		if (mServiceListenerLoaded)
		{
			// Clearing the flag means the next getInstance registers again, including a new
			// broadcast receiver.
			mServiceListenerLoaded = false;
			MainServiceController.getInstance().removeServiceListener(this);
		}//if
	}

	// endregion

	//region Check connection

	public boolean checkConnection(final boolean createTimerIfNot)
	{
		try
		{
			// Network I/O is not allowed on the main thread, so the method re-runs itself on a
			// worker thread. join blocks the caller until the probe finishes, for up to the 1500
			// ms connect timeout.
			if (Looper.myLooper() == Looper.getMainLooper())
			{
				// get data in other thread
				final boolean result[] = new boolean[1];

				Thread thread = new Thread()
				{
					@Override public void run()
					{
						try
						{
							super.run();

							result[0] = checkConnection(createTimerIfNot);
						}//try
						catch (Exception ex)
						{ Log.e(TAG, "checkConnection thread :", ex); }
					}
				};

				thread.start();
				thread.join();

				// If the worker thread threw, the result stays at its default of false.
				return result[0];
			}//if

			// check that the server is reachable on the HTTPS port
			MainService mainService = MainServiceController.getInstance().getServiceInstance();

			String serverURL = "";
			if(mainService != null) {
				serverURL = SharedPreferencesController.getInstance().getServerUrl(mainService);
			}

			boolean isReachable = true;

			try
			{
				Socket socket = new Socket();
				SocketAddress socketAddress = new InetSocketAddress(serverURL, 443);
				// Any IOException, including the 1500 ms timeout expiring, counts as unreachable.
				socket.connect(socketAddress, 1500);
				socket.close();
			}//try
			catch (IOException iEx)
			{ isReachable = false; }//catch

			// start timer when not connected to Internet
			if (!isReachable && createTimerIfNot)
				checkConnectionTimer();

			return isReachable;
		}//try
		catch (Exception ex)
		{
			// Other exceptions return false without starting the timer.
			Log.e(TAG, ex.toString());
			return false;
		}//catch
	}

	//endregion

	//region Layer connection

	private NetworkInfo getNetworkInfo(Context context)
	{ return (((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()); }

	public boolean isUsingWIFI(Context context)
	{
		// A null context falls back to the service instance.
		if (context == null)
			context = MainServiceController.getInstance().getServiceInstance();
		NetworkInfo info = getNetworkInfo(context);

		return ((info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI));
	}

	public String getNetworkClass(Context context)
	{
		if (context == null)
			context = MainServiceController.getInstance().getServiceInstance();

		TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// A null manager maps to NETWORK_TYPE_UNKNOWN. Any type not listed below, such as
		// NETWORK_TYPE_NR, returns "Unknown"; for example HSPAP gives "3G" and LTE gives "4G".
		int type = manager == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN : manager.getNetworkType();

		String _2G = "2G";
		String _3G = "3G";
		String _4G = "4G";
		String unknown = "Unknown";

		switch (type)
		{
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return _2G;
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_UMTS:
				return _3G;
			case TelephonyManager.NETWORK_TYPE_LTE:
				return _4G;
			default:
				return unknown;
		}//switch
	}

	public boolean isConnected(Context context)
	{
		NetworkInfo info = getNetworkInfo(context);
		// No active network is treated as not connected.
		return (info != null ? info.isConnected() : false);
	}

	//endregion

	//region Check connection timer

	private final String mCheckInternetTimerToken = "mCheckInternetTimerToken";
	private Timer mCheckInternetTimer = null;
	/**
	 * All reads and writes of the timer fields are done under mCheckInternetTimerToken.
	 */
	private boolean mIsCheckInternetTimerRunning = false;
	private TimerTask mCheckInternetTask;
	/**
	 * Set by stopCheckInternetTimer and cleared when a new timer starts.
	 */
	private boolean mCancelCheckInternetTimer = false;

	private void checkConnectionTimer()
	{
		synchronized (mCheckInternetTimerToken)
		{
			synchronized(mCheckInternetTimerToken)
			{
				// Only one polling timer exists at a time; calls made while it runs do nothing.
				if (!mIsCheckInternetTimerRunning)
				{
					mCheckInternetTimer = new Timer("CheckInternetTimer");
					mCheckInternetTask = null;
					mCheckInternetTask = new TimerTask()
					{
						@Override
						public void run() {
							try
							{
								// The timer thread has no main looper, so this probes directly,
								// and passing false keeps it from starting another timer.
								if (checkConnection(false))
								{
									Log.v(TAG, "Broadcasting network is available");
									MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.NETWORK_AVAILABLE, null);
									stopCheckInternetTimer();
								}//if
								else
								{
									if (mCancelCheckInternetTimer)
										stopCheckInternetTimer();
									else
									{
										Log.v(TAG, "Broadcasting network is not available");
										MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.NETWORK_UNAVAILABLE, null);
									}//if
								}//else
							}//try
							catch (Exception ex)
							{ Log.e(TAG, "" + ex); }//catch
						}//run
					};
					// The first probe runs immediately and then every 1000 ms, so
					// NETWORK_UNAVAILABLE is raised about once a second while the server stays
					// unreachable.
					mCheckInternetTimer.schedule(mCheckInternetTask, 0, 1000);
					mIsCheckInternetTimerRunning = true;
					mCancelCheckInternetTimer = false;
				}//if
			}//synchronized
		}//synchronized
	}

	private void stopCheckInternetTimer()
	{
		synchronized(mCheckInternetTimerToken)
		{
			if (mIsCheckInternetTimerRunning)
			{
				Log.v(TAG, "Stopping timer");

				// A cancelled Timer cannot be rescheduled, so it is purged and dropped, and
				// checkConnectionTimer creates a fresh one next time.
				mCheckInternetTimer.cancel();
				mCheckInternetTimer.purge();
				mCheckInternetTimer = null;

				mIsCheckInternetTimerRunning = false;
				mCancelCheckInternetTimer = true;
			}//if
		}//synchronized
	}

	//endregion

	//region INetworkStateReceiverListener implementation

	@Override
	public void networkAvailable()
	{ MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.NETWORK_AVAILABLE, null); }

	/**
	 * Broadcast callbacks forward the system's connectivity change straight to service events,
	 * without probing the server.
	 */
	@Override
	public void networkUnavailable()
	{ MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.NETWORK_UNAVAILABLE, null); }

	//endregion

	//region IConnectionStateListener implementation

	@Override public void onConnectionStateDisconnectedOnBegin(Bundle pArgs)
	{
		Log.d(TAG, "onConnectionStateDisconnectedOnBegin called");
		// Stops polling so no further network events are raised once disconnection starts.
		stopCheckInternetTimer();
	}

	/**
	 * The remaining connection-state callbacks need no action from this controller.
	 */
	@Override public void onConnectionStateDisconnectedOnEnd(Bundle pArgs) {}

	@Override public void onConnectionStateOnConnected(Bundle pArgs) {}

	@Override public void onConnectionStateOnLostConnection(Bundle pArgs) {}

	@Override public void onConnectionStateOnResumedConnection(Bundle pArgs) {}

	@Override
	public void onConnectionStateDisconnectedOnBeginPreCall(MainService serviceContext, Bundle args) {}

	@Override
	public void onConnectionStateDisconnectedOnEndPreCall(MainService serviceContext, Bundle args) {}

	@Override
	public void onConnectionStateOnConnectedPreCall(MainService serviceContext, Bundle args) {}

	@Override
	public void onConnectionStateOnLostConnectionPreCall(MainService serviceContext, Bundle args) {}

	@Override
	public void onConnectionStateOnResumedConnectionPreCall(MainService serviceContext, Bundle args) {}

	//endregion
}
