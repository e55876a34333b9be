/*
 * Listens for broadcasts and, on each one carrying extras, asks NetworkController for the current
 * connection state, stores it in connected, and tells every registered listener whether the
 * network is available or not. Listeners are kept in a plain list, so a listener added twice is
 * notified twice.
 */
package com.sydabex.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.sydabex.common.controllers.NetworkController;

import java.util.ArrayList;
import java.util.List;

public class NetworkStateReceiver extends BroadcastReceiver {
  protected List<INetworkStateReceiverListener> listeners;
  /**
   * Null until the first broadcast with extras is handled; while null, notifyState skips every
   * listener.
   */
  protected Boolean connected;

  public NetworkStateReceiver() {
    listeners = new ArrayList<INetworkStateReceiverListener>();
    connected = null;
  }

  public interface INetworkStateReceiverListener {
     void networkAvailable();
     void networkUnavailable();
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d("NetworkStateReceiver", "onReceive called");
    // Broadcasts without an intent or extras are ignored and leave the previous state in place.
    if (intent == null || intent.getExtras() == null)
      return;

    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    manager.getActiveNetworkInfo();
    connected = NetworkController.getInstance().checkConnection(false);

    notifyStateToAll();
  }

  private void notifyStateToAll() {
    for (INetworkStateReceiverListener listener : listeners)
      notifyState(listener);
  }

  private void notifyState(INetworkStateReceiverListener listener) {
    // Null listeners in the list are skipped rather than failing the loop.
    if (connected == null || listener == null)
      return;

    if (connected)
      listener.networkAvailable();
    else
      listener.networkUnavailable();
  }

  public void addListener(INetworkStateReceiverListener l) {
    listeners.add(l);
  }

  public void removeListener(INetworkStateReceiverListener l) {
    listeners.remove(l);
  }
}
