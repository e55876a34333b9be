package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * States of the WebRTC media link. Each PreCall method runs on the thread that raised the event,
 * before the plain method runs on the main thread.
 */
public interface IWebRtcListener extends IMainServiceListenerBase
{
	void onWebRtcIceGatheringComplete(Bundle data);
	void onWebRtcIceGatheringCompletePreCall(MainService service, Bundle data);

	void onWebRtcConnected(Bundle data);
	void onWebRtcConnectedPreCall(MainService service, Bundle data);

	void onWebRtcConnectionFailed(Bundle data);
	void onWebRtcConnectionFailedPreCall(MainService service, Bundle data);

	void onWebRtcDisconnected(Bundle data);
	void onWebRtcDisconnectedPreCall(MainService service, Bundle data);

	void onWebRtcReconnected(Bundle data);
	void onWebRtcReconnectedPreCall(MainService service, Bundle data);

	void onWebRtcReconnectionFailed(Bundle data);
	void onWebRtcReconnectionFailedPreCall(MainService service, Bundle data);

	void onWebRtcDisposed(Bundle data);
	void onWebRtcDisposedPreCall(MainService service, Bundle data);

	void onWebRtcVideoStateChanged(Bundle data);
	void onWebRtcVideoStateChangedPreCall(MainService service, Bundle data);
}
