/*
 * Declares eleven callback pairs: each plain method takes only the Bundle of the event, and its
 * PreCall twin also gets the MainService. The interface has no default bodies, so an implementer
 * must define all twenty-two methods, and adding a pair here breaks every existing implementer
 * until both new methods are written.
 */
package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * Answers of the MainActivityController to the conference screen's requests. Each PreCall method
 * runs on the thread that raised the event, before the plain method runs on the main thread.
 */
public interface IMainActivityListener extends IMainServiceListenerBase
{
	void onAskDisconnectionCallback(Bundle data);
	void onAskDisconnectionCallbackPreCall(MainService service, Bundle data);

	void onAskCloseChatCallback(Bundle data);
	void onAskCloseChatCallbackPreCall(MainService service, Bundle data);

	void onAskOpenChatCallback(Bundle data);
	void onAskOpenChatCallbackPreCall(MainService service, Bundle data);

	void onToggleParticipantsViewCallback(Bundle data);
	void onToggleParticipantsViewCallbackPreCall(MainService service, Bundle data);

	void onChangeModeScrollCallback(Bundle data);
	void onChangeModeScrollCallbackPreCall(MainService service, Bundle data);

	void onChangeModeCallback(Bundle data);
	void onChangeModeCallbackPreCall(MainService service, Bundle data);

	void onInitCameraErrorCallback(Bundle data);
	void onInitCameraErrorCallbackPreCall(MainService service, Bundle data);

	void onLowConsumptionModeChanged(Bundle data);
	void onLowConsumptionModeChangedPreCall(MainService service, Bundle data);

	/**
	 * Opening and closing a dialog are separate callbacks, so a listener that tracks whether a
	 * dialog is up must handle both of them.
	 */
	void onMainActivityDialogOpened(Bundle data);
	void onMainActivityDialogOpenedPreCall(MainService service, Bundle data);

	void onMainActivityDialogClosed(Bundle data);
	void onMainActivityDialogClosedPreCall(MainService service, Bundle data);

	/**
	 * Separate from onLowConsumptionModeChanged, so a listener that reacts to both must implement
	 * both pairs.
	 */
	void onAskOpenCloseLowConsumptionConfirmCallback(Bundle data);
	void onAskOpenCloseLowConsumptionConfirmCallbackPreCall(MainService service, Bundle data);
}
