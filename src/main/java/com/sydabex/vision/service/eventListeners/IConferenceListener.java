package com.sydabex.vision.service.eventListeners;

import android.os.Bundle;

import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;

/**
 * Changes of the conference: participants, pairing code, mute, lock, recording, on hold. Each
 * PreCall method runs on the thread that raised the event, before the plain method runs on the
 * main thread.
 */
public interface IConferenceListener extends IMainServiceListenerBase
{
	void onConferenceCreated(Bundle data);
	void onConferenceCreatedPreCall(MainService service, Bundle data);

	void onParticipantAdded(Bundle data);
	void onParticipantAddedPreCall(MainService service, Bundle data);

	void onParticipantLeave(Bundle data);
	void onParticipantLeavePreCall(MainService service, Bundle data);

	void onMergeUser(Bundle data);
	void onMergeUserPreCall(MainService service, Bundle data);

	void onPairingCodeUpdated(Bundle data);
	void onPairingCodeUpdatedPreCall(MainService service, Bundle data);

	void onConferenceMuteUpdated(Bundle data);
	void onConferenceMuteUpdatedPreCall(MainService service, Bundle data);

	void onConferenceLockUpdated(Bundle data);
	void onConferenceLockUpdatedPreCall(MainService service, Bundle data);

	void onConferenceRecordingUpdated(Bundle data);
	void onConferenceRecordingUpdatedPreCall(MainService service, Bundle data);

	void onConferenceOnHoldUpdated(Bundle data);
	void onConferenceOnHoldUpdatedPreCall(MainService service, Bundle data);

	void onConferenceOnPropertyChange(Bundle data);
	void onConferenceOnPropertyChangePreCall(MainService service, Bundle data);
}
