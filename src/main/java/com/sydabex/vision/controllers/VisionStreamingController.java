/*
 * Long-polls the server's action.pull endpoint with OkHttp and feeds each response line to
 * VisionEventParserManager. When a response finishes while still connected, the next pull starts
 * at once. pullRequestRunning keeps one pull outstanding at a time. mPullGeneration rises on each
 * start(), so callbacks from earlier runs are ignored. setServerAddress must run before start()
 * because the URL is built from it. A NETWORK_AVAILABLE event from the event bus resumes polling.
 */
package com.sydabex.vision.controllers;

import android.support.annotation.NonNull;
import android.util.Log;

import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.Subscribe;

public class VisionStreamingController {
    private final String TAG = VisionStreamingController.class.getSimpleName();
    /**
     * %1$s is the server, %2$s the scriptset, and %3$s the current time in milliseconds, so each
     * request URL differs.
     */
    private static final String URL_PULL = "https://%1$s/action.pull?scriptset=%2$s&guid=%3$s&WaitingTime=30000&isFlushable=True";
    private boolean mConnected = false;
    private OkHttpClient mHttpClient;
    private String mScriptset;
    private String mServerAddress;
    /**
     * Set when a pull is enqueued and cleared when it ends, so runPullRequest never stacks a
     * second request.
     */
    private boolean pullRequestRunning = false;
    /**
     * Each callback captures this value when it is created, and state changes only when the values
     * still match.
     */
    private volatile int mPullGeneration = 0;

    private static VisionStreamingController mInstance;

    private VisionStreamingController() {
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static VisionStreamingController getInstance() {
        if (mInstance == null) {
            mInstance = new VisionStreamingController();
        }

        return mInstance;
    }

    public final void setServerAddress(String value) {
        mServerAddress = value;
        Log.d(TAG, "Set server address : " + mServerAddress);
    }

    public final void setNextScriptset(String value) {
        Log.d(TAG, "NextScriptSet = " + value);
        this.mScriptset = value;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Resets the scriptset to "0" and clears a leftover running flag so an earlier run's pull
     * cannot block this one. It then bumps the generation so that pull's callback stays inert.
     * mConnected becomes true only after the first pull is enqueued.
     */
    public void start() {
        Log.d(TAG, "XXX Starting streaming");
        MainServiceController.getInstance().registerToEventBus(this);
        mHttpClient = ConnectionController.getInstance().getHttpClient(false);
        mScriptset = "0";
        mConnected = false;
        pullRequestRunning = false;
        mPullGeneration++;
        runPullRequest();
        mConnected = true;
        MainServiceController.getInstance().getServiceInstance().raiseEvent(VisionMainServiceCallback.STREAMING_ON_START);
    }

    @SuppressWarnings("synthetic-access")
    private void runPullRequest() {

        // Keeps a second caller, such as a NETWORK_AVAILABLE event during an active pull, from
        // opening another request.
        if (pullRequestRunning) {
            Log.v(TAG, "Pull request is already running");
            return;
        }

        String call = String.format(URL_PULL, mServerAddress, mScriptset, Long.toString(System.currentTimeMillis()));
        Log.d(TAG, "Run pull request " + call);
        // With no connection, nothing is enqueued and the flag stays false, so a later
        // runPullRequest can proceed.
        if (VisionNetworkController.getInstance().checkConnection(true)) {
            pullRequestRunning = true;
            Request request = new Request.Builder()
                    .url(call)
                    .build();
            mHttpClient.newCall(request).enqueue(new GetStreamingCallback());

        }
    }

    /**
     * Does not cancel the outstanding call or bump the generation. Its callback still runs but
     * sees mConnected false and does not poll again.
     */
    public final void stop() {
        Log.d(TAG, "Stop called");
        VisionEventParserManager.getInstance().dispose();
        mConnected = false;
        MainServiceController.getInstance().getServiceInstance().raiseEvent(VisionMainServiceCallback.STREAMING_ON_STOP);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEventReceived(MainServiceController.CustomEvent customEvent) {
        Log.d(TAG, "onEventReceived " + customEvent.getType());
        switch (customEvent.getType()) {
            // Only NETWORK_AVAILABLE is acted on, and only while connected.
            case NETWORK_AVAILABLE:
                if (mConnected)
                    runPullRequest();
                break;
        }
    }

    private class GetStreamingCallback implements Callback {
        /**
         * Captured when the callback is constructed, which is when its request is enqueued.
         */
        private final int mGeneration = mPullGeneration;

        @Override
        public void onFailure(Call call, IOException e) {
            // A failure from a pull started before the latest start() is ignored.
            if (mGeneration != mPullGeneration)
                return;
            // A failure while the server can be reached clears mConnected, so neither the re-poll
            // nor NETWORK_AVAILABLE resumes polling; only start() does. A pull cut because the
            // network is gone waits for it: the connection check raises NETWORK_AVAILABLE once it
            // is back, and polling resumes.
            mConnected = mConnected && !VisionNetworkController.getInstance().checkConnection(true);
            Log.e(TAG, "GetStreamingCallback onFailure called: " + e);
            // Clearing the flag lets the next runPullRequest, from NETWORK_AVAILABLE or start(),
            // enqueue again.
            pullRequestRunning = false;
        }

        @Override
        @SuppressWarnings("synthetic-access")
        public void onResponse(@NonNull Call call, @NonNull Response response) {

            // Lines are enqueued even for pulls from an earlier generation. The first readLine
            // result is passed on even when it is null for an empty body.
            try {
                InputStream in = response.body().byteStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;

                line = reader.readLine();
                Log.d(TAG, "Reading line :" + line);
                VisionEventParserManager.getInstance().enqueueData(line);

                while ((line = reader.readLine()) != null) {
                    Log.d(TAG, "Reading line :" + line);
                    VisionEventParserManager.getInstance().enqueueData(line);
                }


            } catch (Exception e) {
                Log.e(TAG, "Error in Streaming response:" + e);
            } finally {
                // Only the current generation clears the flag, since a newer pull may already own
                // it.
                if (mGeneration == mPullGeneration)
                    pullRequestRunning = false;
                // The body is closed on every path, including read errors.
                response.body().close();
                Log.d(TAG, "Response closed");
                // Re-polls at once; the server-side WaitingTime of 30000 paces the loop.
                if (mConnected && mGeneration == mPullGeneration)
                    runPullRequest();
            }

        }
    }
}
