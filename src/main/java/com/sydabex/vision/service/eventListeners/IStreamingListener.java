package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * States of the long poll of the server. Each PreCall method runs on the thread that raised the
 * event, before the plain method runs on the main thread.
 */
public interface IStreamingListener extends IMainServiceListenerBase
{
	void onStreamingStart(Bundle data);
	void onStreamingStartPreCall(MainService service, Bundle data);

	void onStreamingRefresh(Bundle data);
	void onStreamingRefreshPreCall(MainService service, Bundle data);

	void onStreamingStop(Bundle data);
	void onStreamingStopPreCall(MainService service, Bundle data);

	void onStreamingWaitReconnection(Bundle data);
	void onStreamingWaitReconnectionPreCall(MainService service, Bundle data);

	void onStreamingRequestReconnection(Bundle data);
	void onStreamingRequestReconnectionPreCall(MainService service, Bundle data);

	void onStreamingSessionIsOver(Bundle data);
	void onStreamingSessionIsOverPreCall(MainService service, Bundle data);
}
