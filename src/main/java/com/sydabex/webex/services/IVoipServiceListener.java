package com.sydabex.webex.services;

import android.os.Bundle;

/**
 * Events of the VoIP service, delivered by WBXVoipServiceConnection on the main thread.
 */
public interface IVoipServiceListener {
	void onStartService(Bundle bundle);

	void onStopService(Bundle bundle);

	void onStartCall(Bundle bundle);

	void onStopCall(Bundle bundle);

	void onError(Bundle bundle);

	void onSpeakerChanged(Bundle bundle);
}
