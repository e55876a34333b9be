package com.sydabex.webex.models;

/**
 * Receives the state changes of a WBXVoip call.
 */
public interface WBXVoipConnectStateEvent {
	void VoipConnectStateChanged(WBXVoip.voipCallState state, WBXVoip.voipCallState stateOld);
}
