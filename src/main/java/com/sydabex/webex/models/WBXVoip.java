/*
 * Drives one VoIP call through a fixed order of steps. InitVoip stores the link fields, Connect
 * opens the FLV connection, registers the three bridge callbacks and arms a 30 s timeout, and
 * CallMeBack asks the bridge to authenticate. onAuthenticated publishes the phone's stream and
 * starts the recording thread, onLeg starts the playing thread, and onLegUpdate steps the leg from
 * init through ring to sendrecv, which marks the call CONNECTED. Dispose stops both threads
 * through the volatile playing flag, releases the audio and closes the connection. setState and
 * Dispose share the object lock with the audio threads' hand-off of recorder and player.
 */
package com.sydabex.webex.models;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;

import com.lanrotor.flvframework.FLV_ChannelLayout;
import com.lanrotor.flvframework.FLV_Codec;
import com.lanrotor.flvframework.FLV_CodecContext;
import com.lanrotor.flvframework.FLV_Connection;
import com.lanrotor.flvframework.FLV_ErrorCode;
import com.lanrotor.flvframework.FLV_Exception;
import com.lanrotor.flvframework.FLV_Handler;
import com.lanrotor.flvframework.FLV_LogLevel;
import com.lanrotor.flvframework.FLV_Logger;
import com.lanrotor.flvframework.FLV_MediaType;
import com.lanrotor.flvframework.FLV_PlayStream;
import com.lanrotor.flvframework.FLV_Proxy;
import com.lanrotor.flvframework.FLV_PublishStream;
import com.lanrotor.flvframework.FLV_SampleFormat;
import com.sydabex.anywhere.models.RSPAudio;
import com.sydabex.common.util.ANWDebug;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The VoIP call of a cross-launch link, over an FLV connection to the audio bridge, as
 * ANWIPCall's: the bridge authenticates the token and answers with the phone's stream, then
 * opens a leg whose states lead the call to CONNECTED. Audio is 8000 Hz mono 16-bit PCM.
 */
public class WBXVoip implements FLV_Logger, FLV_Handler {

	private static final String TAG = "WBXVoip";
	/** A call that is not connected within this time is reported as TIMEOUT and ended. */
	private static final long CONNECT_TIMEOUT_MS = 30000;

	/**
	 * TIMEOUT is set only by the timer, which then calls Dispose, so listeners see CONNECTING,
	 * then TIMEOUT, then DISCONNECTED.
	 */
	public enum voipCallState { DISCONNECTED, CONNECTING, CONNECTED, TIMEOUT }

	private String protocol, serverAddr, token, proxy, attendeeID, os, version;
	private boolean isMod, isTablet;
	private WBXVoipConnectStateEvent stateEvent;
	private volatile voipCallState callState = voipCallState.DISCONNECTED;
	private boolean onEarSpeaker = true;

	private FLV_Connection connection;
	private FLV_PublishStream streamPublish;
	private FLV_PlayStream streamPlay;
	private String phoneId;
	private volatile boolean playing;
	private AudioTrack player;
	private AudioRecord recorder;
	private Timer timer;

	public void InitVoip(String protocol, String serverAddr, String token, String proxy, String attendeeID, boolean isMod,
						 String os, String version, boolean isTablet) {
		this.protocol = protocol;
		this.serverAddr = serverAddr;
		this.token = token;
		this.proxy = proxy;
		this.attendeeID = attendeeID;
		this.isMod = isMod;
		this.os = os;
		this.version = version;
		this.isTablet = isTablet;
	}

	public void SetConnectStateEvent(WBXVoipConnectStateEvent event) {
		stateEvent = event;
	}

	/**
	 * A call with the current state returns early, so stateEvent hears only real transitions, on
	 * the caller's thread and while the lock is held.
	 */
	private synchronized void setState(voipCallState state) {
		voipCallState old = callState;
		if (old == state)
			return;
		callState = state;
		ANWDebug.log(TAG, "VoIP state " + old + " to " + state);
		if (stateEvent != null)
			stateEvent.VoipConnectStateChanged(state, old);
	}

	/**
	 * Opens the connection to the bridge named by the link; the call itself starts with
	 * CallMeBack. A link without a token or a server cannot call.
	 */
	public boolean Connect() throws FLV_Exception {
		if (token == null || token.isEmpty() || serverAddr == null || serverAddr.isEmpty())
			throw new FLV_Exception(FLV_ErrorCode.ERROR_UNKNOWN, "the link gives no token or no server");
		setState(voipCallState.CONNECTING);
		connection = new FLV_Connection(this, (protocol == null || protocol.isEmpty() ? "rtmp" : protocol) + "://" + serverAddr, toProxy(proxy), this);
		// Registered here so that the bridge's answers to CallMeBack reach onAuthenticated, onLeg
		// and onLegUpdate.
		connection.AddCallbackHandler("onAuthenticated", new FLV_Handler() { public void handler(String arg) { onAuthenticated(arg); } });
		connection.AddCallbackHandler("onLeg", new FLV_Handler() { public void handler(String arg) { onLeg(arg); } });
		connection.AddCallbackHandler("onLegUpdate", new FLV_Handler() { public void handler(String arg) { onLegUpdate(arg); } });
		timer = new Timer("WBXVoipTimeout");
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Once the call is CONNECTED or already disposed the timer does nothing; Dispose
				// also cancels it.
				if (callState == voipCallState.CONNECTING) {
					setState(voipCallState.TIMEOUT);
					Dispose();
				}
			}
		}, CONNECT_TIMEOUT_MS);
		return true;
	}

	/** "host:port" or "user:password@host:port"; null when the link names no proxy. */
	private static FLV_Proxy toProxy(String proxy) {
		if (proxy == null || proxy.isEmpty())
			return null;
		String user = null, password = null, address = proxy;
		// For example "u:p@h:8080" gives user u, password p, host h and port 8080, and "h" alone
		// gets port 80; a port that is not a number throws NumberFormatException out of Connect.
		int at = proxy.lastIndexOf('@');
		if (at >= 0) {
			// The limit of 2 keeps any further ':' inside the password.
			String[] credentials = proxy.substring(0, at).split(":", 2);
			user = credentials[0];
			password = credentials.length > 1 ? credentials[1] : null;
			address = proxy.substring(at + 1);
		}
		int colon = address.lastIndexOf(':');
		int port = 80;
		if (colon >= 0) {
			port = Integer.parseInt(address.substring(colon + 1));
			address = address.substring(0, colon);
		}
		return new FLV_Proxy(address, port, user, password);
	}

	/** Asks the bridge to authenticate the token and call this attendee. */
	public void CallMeBack() {
		try {
			connection.Call("authenticateAndCall", "\"" + protocol + "://" + serverAddr + "?token=" + token + "&userId=" + attendeeID
					+ "&role=" + (isMod ? "moderator" : "attendee") + "&os=" + os + "&version=" + version
					+ "&device=" + (isTablet ? "tablet" : "phone") + "&product=webex\"", this);
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
			Dispose();
		}
	}

	private FLV_CodecContext audioContext() {
		FLV_CodecContext context = new FLV_CodecContext();
		context.mediaType = FLV_MediaType.AUDIO;
		context.codec = FLV_Codec.CODEC_NONE;
		context.sampleRate = 8000;
		context.channelLayout = FLV_ChannelLayout.LAYOUT_MONO;
		context.sampleFormat = FLV_SampleFormat.SAMPLE_FMT_S16;
		return context;
	}

	private void onAuthenticated(String arg) {
		try {
			// A null answer or any answer containing ERROR ends the call at once.
			if (arg == null || arg.contains("ERROR")) {
				Dispose();
				return;
			}
			// Takes the first comma-separated field with quotes and brackets stripped, for example
			// ["p1","x"] gives p1; onLeg later reuses this id.
			phoneId = arg.split(",")[0].replace("\"", "").replace("[", "").replace("]", "");
			streamPublish = connection.Publish(phoneId, null, null, audioContext());
			// Set before the thread starts so its loop runs; Dispose clears it to stop both the
			// record and the play loops.
			playing = true;
			new Thread(new Runnable() {
				public void run() { record(); }
			}, "WBXVoip_Record").start();
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
			Dispose();
		}
	}

	private void onLeg(String arg) {
		try {
			RSPAudio leg = new RSPAudio(arg);
			// Relies on phoneId from onAuthenticated, so the bridge must authenticate before it
			// opens the leg.
			connection.Call("pushNewStream", "\"" + phoneId + "\"", null);
			streamPlay = connection.Play(leg.incomingStream, null, audioContext());
			new Thread(new Runnable() {
				public void run() { play(); }
			}, "WBXVoip_Play").start();
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
			Dispose();
		}
	}

	private void onLegUpdate(String arg) {
		try {
			// Each early leg state is answered by asking the bridge for the next one; a null
			// status makes the switch throw, which is logged, and unknown states are ignored.
			switch (new RSPAudio(arg).status) {
				case "leg.state.init":
					connection.Call("setLegStateRing", "\"\"", null);
					break;
				case "leg.state.ring":
					connection.Call("setLegStateSendRecv", "\"\"", null);
					break;
				case "leg.state.sendrecv":
					setState(voipCallState.CONNECTED);
					break;
				case "leg.state.hangup":
					Dispose();
					break;
				default:
					break;
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	private void record() {
		int size = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		try {
			AudioRecord created = new AudioRecord(AudioSource.VOICE_COMMUNICATION, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
			// If Dispose ran while the recorder was being created, it found recorder null, so this
			// thread releases its own instance.
			synchronized (this) {
				if (!playing) {
					created.release();
					return;
				}
				recorder = created;
			}
			created.startRecording();
			// 320 bytes, 160 16-bit samples or 20 ms at 8000 Hz, is used when getMinBufferSize
			// returns an error code.
			byte[] buffer = new byte[size > 0 ? size : 320];
			while (playing && streamPublish != null) {
				int read = created.read(buffer, 0, buffer.length);
				// A short read is copied so only the bytes actually read are published; an empty
				// read waits 20 ms instead of spinning.
				if (read > 0)
					streamPublish.Write(read == buffer.length ? buffer : java.util.Arrays.copyOf(buffer, read));
				else
					Thread.sleep(20);
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, "Recording stopped", e, ANWDebug.eSeverityType.DEBUG);
		}
	}

	private void play() {
		int size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		try {
			// The stream type is fixed when the track is created, so a later
			// setVoipCallOnEarSpeaker does not change a track that is already playing.
			AudioTrack created = new AudioTrack(onEarSpeaker ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC, 8000,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size > 0 ? size : 320, AudioTrack.MODE_STREAM);
			synchronized (this) {
				if (!playing) {
					created.release();
					return;
				}
				player = created;
			}
			created.play();
			while (playing && streamPlay != null) {
				byte[] data = streamPlay.Read();
				if (data != null && data.length > 0)
					created.write(data, 0, data.length);
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, "Playing stopped", e, ANWDebug.eSeverityType.DEBUG);
		}
	}

	public void sendDTMF(String code) {
		try {
			// The code is inserted into the JSON text as is.
			connection.Call("sendLegMessage", "{\"type\":\"leg.message.type.dtmf\", \"data\":\"" + code + "\"}", null);
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	public voipCallState GetVoipCallState() {
		return callState;
	}

	public boolean GetEarSpeakerState() {
		return onEarSpeaker;
	}

	/**
	 * Plays the call on the ear speaker (true) or the loudspeaker (false); the service switches
	 * the audio mode that routes it.
	 */
	public void setVoipCallOnEarSpeaker(boolean earSpeaker) {
		onEarSpeaker = earSpeaker;
	}

	/** Ends the call: hangs up the leg, stops the audio, closes the connection. */
	public synchronized void Dispose() {
		// Cleared first so both audio loops stop; connection is set to null before the hang-up, so
		// a second Dispose reached from the close status on the same thread, which passes the
		// reentrant lock, finds nothing left to close.
		playing = false;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		FLV_Connection closing = connection;
		connection = null;
		streamPublish = null;
		streamPlay = null;
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		if (player != null) {
			player.release();
			player = null;
		}
		if (closing != null) {
			try {
				closing.Call("setLegStateHangup", "\"\"", null);
				closing.Close();
			} catch (Exception e) {
				ANWDebug.log(TAG, e);
			}
		}
		// Does nothing if the state is already DISCONNECTED, so a repeated Dispose raises no
		// further event.
		setState(voipCallState.DISCONNECTED);
	}

	@Override
	public void handler(FLV_LogLevel level, String message) {
		// Only ERROR-level messages from the connection are logged as errors; all other levels are
		// logged as verbose.
		ANWDebug.log(TAG, "[" + level + "] " + message, level == FLV_LogLevel.ERROR ? ANWDebug.eSeverityType.ERROR : ANWDebug.eSeverityType.VERBOSE);
	}

	/** Connection status from the bridge: a closed connection ends the call. */
	@Override
	public void handler(String status) {
		try {
			// Skips empty statuses and the literal "null" before parsing the status as RSPAudio.
			if (status != null && !status.isEmpty() && !status.equals("null")
					&& "NetConnection.Connect.Closed".equals(new RSPAudio(status).value)) {
				Dispose();
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}
}
