package com.sydabex.common.controllers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;

import com.sydabex.common.service.MainService;
import com.sydabex.common.service.MainServiceController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Whether the conference server can be reached, the same check as VisionNetworkController's, on
 * the common service.
 */
public class NetworkController {
    private static final String TAG = NetworkController.class.getSimpleName();

    private NetworkController() {}

    public static NetworkController getInstance() {
        return LazyHolder.INSTANCE;
    }

    private static class LazyHolder {
        static final NetworkController INSTANCE = new NetworkController();
    }

    /**
     * True when a TCP connection to port 443 of the stored server opens within 1.5 s. On the main
     * thread the check runs on a worker thread that this one waits for. Nothing in the common
     * area waits for the network to come back, so createTimerIfNot starts no polling here.
     */
    public boolean checkConnection(final boolean createTimerIfNot) {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                final boolean[] result = new boolean[1];
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        result[0] = checkConnection(createTimerIfNot);
                    }
                };
                thread.start();
                thread.join();
                return result[0];
            }

            MainService mainService = MainServiceController.getInstance().getServiceInstance();
            String serverURL = "";
            if (mainService != null) {
                serverURL = SharedPreferencesController.getInstance().getServerUrl(mainService);
            }
            try {
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(serverURL, 443), 1500);
                socket.close();
                return true;
            } catch (IOException e) {
                return false;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            return false;
        }
    }

    /** Reports only the link state, not whether the server can be reached. */
    public boolean isConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
