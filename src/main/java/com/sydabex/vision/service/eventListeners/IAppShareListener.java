package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * Application sharing: start, stop, frames and cursor. Each PreCall method runs on the thread that
 * raised the event, before the plain method runs on the main thread.
 */
public interface IAppShareListener extends IMainServiceListenerBase
{
	void onAppShareStarted(Bundle data);
	void onAppShareStartedPreCall(MainService service, Bundle data);

	void onAppShareStopped(Bundle data);
	void onAppShareStoppedPreCall(MainService service, Bundle data);

	void onAppShareNewCursorPosition(Bundle data);
	void onAppShareNewCursorPositionPreCall(MainService service, Bundle data);

	void onAppShareNewFrame(Bundle data);
	void onAppShareNewFramePreCall(MainService service, Bundle data, Object object);

	void onAppShareUpdateView(Bundle data);
	void onAppShareUpdateViewPreCall(MainService service, Bundle data, Object object);

	void onAppShareUpdateCursorOnly(Bundle data);
	void onAppShareUpdateCursorOnlyPreCall(MainService service, Bundle data);
}
