/*
 * Each connectivity broadcast that carries extras triggers a fresh reachability check through
 * VisionNetworkController, whose result is stored in connected. Every registered listener is then
 * told networkAvailable or networkUnavailable. A listener added through addListener is not told
 * the current state and hears nothing until the next broadcast.
 */
package com.sydabex.vision.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sydabex.vision.controllers.VisionNetworkController;

import java.util.ArrayList;
import java.util.List;

/**
 * Connectivity changes, told to the listeners as the reachability of the vision server that
 * VisionNetworkController checks.
 */
public class NetworkStateReceiver extends BroadcastReceiver
{
	protected List<INetworkStateReceiverListener> listeners;
	/**
	 * Null until the first broadcast arrives.
	 */
	protected Boolean connected;

	public NetworkStateReceiver()
	{
		listeners = new ArrayList<INetworkStateReceiverListener>();
		connected = null;
	}

	public interface INetworkStateReceiverListener
	{
		void networkAvailable();
		void networkUnavailable();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("NetworkStateReceiver", "onReceive called");
		// Such intents leave connected unchanged and notify no one.
		if (intent == null || intent.getExtras() == null)
			return;

		connected = VisionNetworkController.getInstance().checkConnection(false);

		notifyStateToAll();
	}

	private void notifyStateToAll()
	{
		for (INetworkStateReceiverListener listener : listeners)
			notifyState(listener);
	}

	private void notifyState(INetworkStateReceiverListener listener)
	{
		// addListener accepts null, so null entries in the list are skipped here, as is any
		// listener before the first check has run.
		if (connected == null || listener == null)
			return;

		if (connected)
			listener.networkAvailable();
		else
			listener.networkUnavailable();
	}

	public void addListener(INetworkStateReceiverListener l)
	{
		listeners.add(l);
	}

	public void removeListener(INetworkStateReceiverListener l)
	{
		listeners.remove(l);
	}
}
