/*
 * Receives conference events through MainServiceController, which calls only listeners that are
 * instances of this interface. The PreCall runs first, synchronously on the raising thread with
 * the service, then its plain twin runs on the main thread once the local broadcast arrives.
 */
package com.sydabex.anywhere.service.eventListeners;

import android.os.Bundle;

import com.sydabex.anywhere.service.IMainServiceListenerBase;
import com.sydabex.anywhere.service.MainService;

/**
 * The conference and its participants.
 */
public interface IConferenceListener extends IMainServiceListenerBase {

    /**
     * A method that throws is logged, and the remaining listeners are still called.
     */
    void onConferenceCreatedPreCall(MainService service, Bundle data);

    void onConferenceCreated(Bundle data);

    void onParticipantAddedPreCall(MainService service, Bundle data);

    void onParticipantAdded(Bundle data);

    void onParticipantLeavePreCall(MainService service, Bundle data);

    void onParticipantLeave(Bundle data);

    void onMergeUserPreCall(MainService service, Bundle data);

    void onMergeUser(Bundle data);

    void onPairingCodeUpdatedPreCall(MainService service, Bundle data);

    void onPairingCodeUpdated(Bundle data);

    void onConferenceMuteUpdatedPreCall(MainService service, Bundle data);

    void onConferenceMuteUpdated(Bundle data);

    void onConferenceLockUpdatedPreCall(MainService service, Bundle data);

    void onConferenceLockUpdated(Bundle data);

    void onConferenceRecordingUpdatedPreCall(MainService service, Bundle data);

    void onConferenceRecordingUpdated(Bundle data);

    void onConferenceOnHoldUpdatedPreCall(MainService service, Bundle data);

    void onConferenceOnHoldUpdated(Bundle data);

    /**
     * Every PreCall here takes only the service and a Bundle; none receives an extra object.
     */
    void onConferenceOnPropertyChangePreCall(MainService service, Bundle data);

    void onConferenceOnPropertyChange(Bundle data);
}
