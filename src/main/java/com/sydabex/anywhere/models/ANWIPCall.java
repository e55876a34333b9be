/*
 * Runs one VoIP audio call over an FLV connection. PlaceCall opens the audio devices, connects and
 * registers the server callbacks. Authentication creates a publish stream that a microphone thread
 * feeds, and the onLeg callback creates a play stream that a play thread drains into one of two
 * AudioTrack outputs. Status messages from each stream set bits in a flag, and the call becomes
 * CONNECTED once both streams report a start. recordMicroToken is the monitor shared by the
 * microphone reader, SetOutputMode and teardown, and Dispose runs teardown on its own thread,
 * guarded by isDisposing.
 */
package com.sydabex.anywhere.models;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;

import com.lanrotor.flvframework.FLV_ChannelLayout;
import com.lanrotor.flvframework.FLV_Codec;
import com.lanrotor.flvframework.FLV_CodecContext;
import com.lanrotor.flvframework.FLV_Connection;
import com.lanrotor.flvframework.FLV_Exception;
import com.lanrotor.flvframework.FLV_Handler;
import com.lanrotor.flvframework.FLV_LogLevel;
import com.lanrotor.flvframework.FLV_Logger;
import com.lanrotor.flvframework.FLV_MediaType;
import com.lanrotor.flvframework.FLV_PlayStream;
import com.lanrotor.flvframework.FLV_PublishStream;
import com.lanrotor.flvframework.FLV_SampleFormat;
import com.sydabex.anywhere.controllers.ANWConferenceController;
import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.common.controllers.NetworkController;
import com.sydabex.common.util.ANWDebug;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the library's logger through handler(level, message) and as the connection-status
 * handler through handler(String), since PlaceCall passes this for both roles.
 */
public class ANWIPCall implements FLV_Logger, FLV_Handler {
	/**
	 * Shared instance created lazily by getInstance() and replaced only through getInstance(true).
	 */
	private static ANWIPCall ipConference;
	public static final String TAG = "ANWIPCall";
	public static final String TAG_FLV = "ANWIPCallFLV";
	private FLV_Connection connection;
	private FLV_PublishStream streamPublish;
	private FLV_PlayStream streamPlay;
	/**
	 * Bit 1 is set by NetStream.Play.Start and bit 2 by NetStream.Publish.Start, so 3 means both
	 * streams are running; OnAuthenticated resets it to 0.
	 */
	private int publishStreamAndPlayStreamConnected=0; // bit flags for both publish and
														// play streams.
	private volatile boolean isDisposing = false;

	private Timer pingTimer;
	private Thread threadPlay, threadPublish;
	/**
	 * Set by teardown when no network is available; cleanAfterReconnection closes it later.
	 */
	private FLV_Connection connectionGhost; // allocated as old ghost connection

	/**
	 * logger drops any message whose level ordinal is greater than this one's.
	 */
	static FLV_LogLevel LEVEL = FLV_LogLevel.VERBOSE;

	public enum VoIPCallState {
		DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING
	}

	private VoIPCallState myCallState = VoIPCallState.DISCONNECTED;
	private int micBufferSize = 0;
	/**
	 * Set true in InitializeAudioComponent and cleared by teardown; both worker loops exit once it
	 * is false.
	 */
	private volatile boolean playAgain = false;
	/**
	 * Used only as a lock and wait/notify monitor, so a recorder is never replaced or released
	 * while a read is in progress.
	 */
	private String recordMicroToken = "recordMicroToken";
	/**
	 * When this is true, ReadRecordMicroBuffer waits on the monitor for notifyAll before it reads.
	 */
	private boolean recordMicroTokenPause = false;
	private enum streamType { PLAY, PUBLISH };
	private AudioRecord recordMicro = null;
	/**
	 * Two output tracks, one on the music stream (loudspeaker) and one on the voice-call stream
	 * (earpiece); SetOutputMode keeps at most one of them playing.
	 */
	private AudioTrack playAudioHighSpeaker = null;
	private AudioTrack playAudioPhoneSpeaker = null;
	private Boolean onEarSpeaker = false;
	private String phoneId = "";
	
	/**
	 * Clears the pause flag and wakes any waiter on the monitor, so a new instance starts with
	 * reads enabled.
	 */
	private ANWIPCall(){
		
		ANWDebug.log(TAG,"Initialize appSharePauseToken", ANWDebug.eSeverityType.DEBUG);
        synchronized (recordMicroToken) {
        	recordMicroTokenPause=false;
        	recordMicroToken.notifyAll();
        }
	}

	public static ANWIPCall getInstance() {
		if (ipConference == null) {
			ipConference = new ANWIPCall();
		}
		return ipConference;
	}

	/**
	 * Replaces the instance only when one already exists; if none was ever created, it returns
	 * null instead of creating one.
	 */
	public static ANWIPCall getInstance(boolean force) {
		if (force && ipConference!=null){
			ipConference = new ANWIPCall();
		}
		return ipConference;
	}
	
	/**
	 * Closes the connection that teardown kept while the network was down, then drops the
	 * reference; failures are only logged.
	 */
	public void cleanAfterReconnection(){
		try {
			if (connectionGhost!=null){
				ANWDebug.log(TAG, "Close old voip connection");
				connectionGhost.Close();
				connectionGhost=null;
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}


	/**
	 * Sets state CONNECTING and enables the worker loops. It then builds both output tracks and
	 * calls SetOutputMode(false), which starts the loudspeaker track and creates the recorder.
	 */
	@SuppressWarnings("deprecation")
	private void InitializeAudioComponent() {
		

		try
		{
			audioConnectStateChanged(VoIPCallState.CONNECTING);
			playAgain = true;
			
			// 8000 Hz mono 16-bit matches the codec contexts given to Publish and Play (8000,
			// mono, S16), so stream bytes are written to and read from the devices as they are.
			int min_sound_buffer_size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT);

			// High Speaker player init
			playAudioHighSpeaker = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, min_sound_buffer_size, AudioTrack.MODE_STREAM);
			playAudioHighSpeaker.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
			
			// Phone Speaker player init
			playAudioPhoneSpeaker = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, min_sound_buffer_size, AudioTrack.MODE_STREAM);
			playAudioPhoneSpeaker.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
			
	        // Must come after both tracks exist, because SetOutputMode reads the play state of
	        // both.
	        SetOutputMode(false);
		}
		catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	/**
	 * Audio is set up before connecting, so the tracks and recorder exist when the stream
	 * callbacks start threads. Handlers are registered before Call so that the server's replies
	 * find them.
	 */
	public final void PlaceCall(String serverIP, String serverPort,
				String token, String confId, String userId) {
		try {
			

			InitializeAudioComponent();
			// The same object is passed as logger and as connection-status handler.
			connection = new FLV_Connection(this, serverIP + "://" + serverPort, null, this);
			connection.AddCallbackHandler("onAuthenticated", new FLV_Handler() { public void handler(String arg) { OnAuthenticated(arg); } });
			connection.AddCallbackHandler("onLeg", new FLV_Handler() { public void handler(String arg) { OnLeg(arg); } });
			connection.AddCallbackHandler("onLegUpdate", new FLV_Handler() { public void handler(String arg) { OnLegUpdate(arg); } });
			connection.AddCallbackHandler("onPing", new FLV_Handler() { public void handler(String arg) { OnPing(arg); } });
			connection.AddCallbackHandler("setLegStateHangupResponse", new FLV_Handler() { public void handler(String arg) { SetLogStateHangupResponse(arg); } });
			connection.AddCallbackHandler("onNotificationHandler", new FLV_Handler() { public void handler(String arg) { OnNotificationHandler(arg); } });
			connection.AddCallbackHandler("onStatusHandler", new FLV_Handler() { public void handler(String arg) { OnStatusHandler(arg); } });
			// The argument is one quoted string; with token t, confId c and userId u it ends in
			// ?token=t&confRef=c&userId=u&product=anywhere. The values are inserted as given.
			connection.Call("authenticateAndCall",
					"\"" + serverIP + "://" + serverPort + "?token=" + token + "&confRef=" + confId + "&userId=" + userId + "&product=anywhere\"", this);

		} catch (Exception e) {
			ANWDebug.log(TAG, e);
			// Tears down whatever was created before the failure.
			Dispose();
		}

	}

	private void logger(FLV_LogLevel level, String message) {
		if (level.ordinal() > LEVEL.ordinal())
			return;
		ANWDebug.log(TAG_FLV, "[" + level.name() + "] " + message);
	}

	/**
	 * Returns once the teardown thread has been started, not when teardown is finished.
	 */
	public final void StopCall() {
		try {
			ANWDebug.log(TAG, "Stop call");
			Dispose();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ANWDebug.log(TAG, "General Exception in stopCall()"+e);
		}
	}

	public final void SendDTMF(String code) {
		try {
			ANWDebug.log(TAG, "Sending DTMF " + code);
			// The code becomes the data field of the JSON message as given. A null connection
			// makes this throw, and the exception is only logged.
			connection.Call("sendLegMessage", "{\"type\":\"leg.message.type.dtmf\", \"data\":\"" + code + "\"}", null);
		}
		catch (Exception e) {
			e.printStackTrace();
			ANWDebug.log(TAG, "General Exception in sendDTMF()", e);
		}
	}

	public final Boolean GetEarSpeakerState()
	{
		return onEarSpeaker;
	}

	public final VoIPCallState GetVoipCallState()
	{
		return myCallState;
	}

	/**
	 * Starts the selected track and stops the other, then rebuilds the recorder. The earpiece uses
	 * the VOICE_COMMUNICATION source and the loudspeaker uses the MIC source.
	 */
	public void SetOutputMode(Boolean _onEarSpeaker) {
		try {

			onEarSpeaker = _onEarSpeaker;
			if (playAudioHighSpeaker != null && !onEarSpeaker) {
				// loudspeaker output
				if (playAudioPhoneSpeaker.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					playAudioPhoneSpeaker.flush();
					playAudioPhoneSpeaker.stop();
				}
				if (playAudioHighSpeaker.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
					playAudioHighSpeaker.play();
				}
			} else {
				// phone earpiece output
				if (playAudioHighSpeaker != null && playAudioHighSpeaker.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					playAudioHighSpeaker.flush();
					playAudioHighSpeaker.stop();
				}
				if (playAudioPhoneSpeaker.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
					playAudioPhoneSpeaker.play();
				}
			}
			//re-instantiate a new micro recorder
			//pause the recordMicroBuffer-thread
			this.recordMicroTokenPause = true;
			 synchronized (recordMicroToken) {
					if (recordMicro != null){
						recordMicro.stop();
						recordMicro.release();
						recordMicro=null;
					}
	                // Also sets the size of every buffer that ReadRecordMicroBuffer returns.
	                micBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
	                if (onEarSpeaker)
	                    recordMicro = new AudioRecord(AudioSource.VOICE_COMMUNICATION, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, micBufferSize);
	                else
	                    recordMicro = new AudioRecord(AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, micBufferSize);
	                recordMicro.startRecording();
	                this.recordMicroTokenPause = false;
	                // Wakes a reader that waited while the flag was set.
	                recordMicroToken.notifyAll();
			 }
		}
		catch (Exception e) {
			ANWDebug.log(TAG, "General Exception in setOutputMode()", e);
		}
	}
	/**
	 * Switches tracks the same way as SetOutputMode but leaves the recorder as it is.
	 */
	public void SetOutputModeCopy(Boolean _onEarSpeaker) {
		try {

			onEarSpeaker = _onEarSpeaker;
			if (playAudioHighSpeaker != null && !onEarSpeaker) {
				// loudspeaker output
				if (playAudioPhoneSpeaker.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					playAudioPhoneSpeaker.flush();
					playAudioPhoneSpeaker.stop();
				}
				if (playAudioHighSpeaker.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
					playAudioHighSpeaker.play();
				}
			} else {
				// phone earpiece output
				if (playAudioHighSpeaker != null && playAudioHighSpeaker.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					playAudioHighSpeaker.flush();
					playAudioHighSpeaker.stop();
				}
				if (playAudioPhoneSpeaker.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
					playAudioPhoneSpeaker.play();
				}
			}
		}
		catch (Exception e) {
			ANWDebug.log(TAG, "General Exception in setOutputMode()", e);
		}
	}
	/**
	 * Allocates micBufferSize bytes and waits once if reads are paused. It then does a blocking
	 * read under the monitor. The returned array always has that length, since the count returned
	 * by read is not used.
	 */
	public final byte[] ReadRecordMicroBuffer() throws InterruptedException {
        byte[] returnedBuffer = new byte[micBufferSize];
        synchronized (recordMicroToken) {
        		if (recordMicroTokenPause)
        			recordMicroToken.wait();
        		recordMicro.read(returnedBuffer, 0, returnedBuffer.length);
        }
        return returnedBuffer;
	}

	/**
	 * Writes each chunk read from the play stream to the loudspeaker track if it is playing,
	 * otherwise to the earpiece track if that is playing; if neither is playing, the chunk is
	 * dropped.
	 */
	Runnable PlaySound = new Runnable() {
	public void run() {
		try {
			while (playAgain && streamPlay != null) {
				byte[] data = streamPlay.Read();
				// playAgain is checked again because Read may block while teardown is running.
				if (playAgain && data != null && data.length > 0) {
					if (playAudioHighSpeaker != null && playAudioHighSpeaker.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
						playAudioHighSpeaker.write(data, 0, data.length);
					} else {
						if (playAudioPhoneSpeaker.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
							playAudioPhoneSpeaker.write(data, 0, data.length);
					}
				}
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, "Exception in thread PlaySound "+e);
			// Cleared before Dispose so the loop condition also fails.
			streamPlay = null;
			Dispose();
		}
	}
	};



	/**
	 * Feeds microphone chunks into the publish stream until playAgain is cleared or an exception
	 * ends the loop, which then triggers Dispose.
	 */
	Runnable RecordMic = new Runnable() {
		public void run() {
			try {
				while (playAgain && streamPublish != null) {
					byte[] data = ReadRecordMicroBuffer();
					if (data.length > 0)
					streamPublish.Write(data);
				}
			} catch (Exception e) {
				ANWDebug.log(TAG, "Exception in thread RecordMic "+e);
				Dispose();
			}
		}
	};

	private void OnAuthenticated(String arg) {
		try {
			ANWDebug.log(TAG, "OnAuthenticated: " + arg);
			// Any reply that contains ERROR marks the call DISCONNECTED and tears it down.
			if (arg.contains("ERROR") == false) {
				String[] args = arg.split(",");
				// For example, the reply ["p1","x"] gives p1. This id names the publish stream and
				// is later sent by OnLeg in pushNewStream.
				phoneId = args[0].replace("\"", "").replace("[", "");
				// Cleared so the start bits count only the streams of this session.
				publishStreamAndPlayStreamConnected=0;
				
				FLV_CodecContext audioPublishCodecCtx = new FLV_CodecContext();
				audioPublishCodecCtx.mediaType = FLV_MediaType.AUDIO;
				audioPublishCodecCtx.codec = FLV_Codec.CODEC_NONE;
				audioPublishCodecCtx.sampleRate = 8000;
				audioPublishCodecCtx.channelLayout = FLV_ChannelLayout.LAYOUT_MONO;
				audioPublishCodecCtx.sampleFormat = FLV_SampleFormat.SAMPLE_FMT_S16;

				// Negotiated codec context
				FLV_CodecContext audioPublishCodecNegociatedCtx = new FLV_CodecContext();

				// Publish status messages are routed to onPublishStatusChanged and then into the
				// shared start-bit logic.
				streamPublish = connection.Publish(phoneId,
						new FLV_Handler() {
							public void handler(String arg) {

								onPublishStatusChanged(arg);
							}
						}, audioPublishCodecCtx,
						audioPublishCodecNegociatedCtx);

				// Started right after the publish stream exists, because its loop ends at once
				// while streamPublish is null.
				threadPublish = new Thread(RecordMic, "VOIP_RecordMic");
				threadPublish.start();
			} else {
				audioConnectStateChanged(VoIPCallState.DISCONNECTED);
				Dispose();
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	private void onPlayStatusChanged(String message) {
		ANWDebug.log(TAG, "onPlayStatusChanged:" + message);
		this.onStreamStatusChanged(message, streamType.PLAY);
	}
	
	private void onPublishStatusChanged(String message) {
		ANWDebug.log(TAG, "onPublisdhStatusChanged:" + message);
		this.onStreamStatusChanged(message, streamType.PUBLISH);
	}
	
	/**
	 * Parses the JSON status. An error level triggers Dispose, logged as ERROR once both streams
	 * had started and as WARN before that. A status value sets the start bits or disposes on
	 * UnpublishNotify. An unparseable message or level is only logged.
	 */
	private void onStreamStatusChanged(String message, streamType stream) {
		JSONObject json;
		try {
			json = new JSONObject(message);
		} catch (JSONException e) {
			ANWDebug.log(TAG, "Failed to parse the "+stream+" status json", e);
			return;
		}
		String level;
		try {
			level = json.getString("level");
		} catch (Exception e) {
			ANWDebug.log(TAG, "Failed to parse the "+stream+" status level", e);
			return;
		}

		if (level.equalsIgnoreCase("error")) {
			try {
				// A missing code or description throws, and the catch below logs it without
				// disposing.
				String code = json.getString("code");
				String description = json.getString("description");
				if (publishStreamAndPlayStreamConnected==3){
					// Exception after connexion
					ANWDebug.log(TAG, "Exception in the "+stream+" status:"+code+"-"+description, ANWDebug.eSeverityType.ERROR);
				}
				else{
					ANWDebug.log(TAG, "Exception in the "+stream+" status:"+code+"-"+description, ANWDebug.eSeverityType.WARN);
				}
				Dispose();
			} catch (Exception e) {
				ANWDebug.log(TAG, "Failed to parse the "+stream+" status error", e);
			}

		} else if (level.equalsIgnoreCase("status")) {
			// Status message
			try {
				String value = json.getString("value");
				if (value.equalsIgnoreCase("NetStream.Play.Start")) {
					publishStreamAndPlayStreamConnected |= 1;
					// For example, Play.Start gives 1, then Publish.Start gives 3 and the call
					// becomes CONNECTED; either order works.
					if (publishStreamAndPlayStreamConnected == 3){
						audioConnectStateChanged(VoIPCallState.CONNECTED);
					}
				}
				else if (value.equalsIgnoreCase("NetStream.Publish.Start")) {
					publishStreamAndPlayStreamConnected |= 2;
					if (publishStreamAndPlayStreamConnected == 3)
						audioConnectStateChanged(VoIPCallState.CONNECTED);
				}
				else if (value.equalsIgnoreCase("NetStream.Play.UnpublishNotify")) {
					Dispose();
				}
			}
			catch (Exception e) {
				ANWDebug.log(TAG, "Failed to parse the "+stream+" status", e);
			}
		}
	}
	
	/**
	 * Only records and logs the new state; no listener is notified here.
	 */
	protected void audioConnectStateChanged(VoIPCallState state){
		VoIPCallState previous = myCallState;
		myCallState = state;
		ANWDebug.log(TAG, "audioConnectStateChanged: " + previous +" to "+myCallState);

	}
	
	/**
	 * Teardown order: cancel the ping timer and clear playAgain so the loops stop. It then stops
	 * and releases both tracks and releases the recorder under the monitor. Finally it interrupts
	 * and joins the threads and closes or keeps the connection.
	 */
	private class dispose implements Runnable{
		@Override
		public void run() {
			ANWDebug.log(TAG ,"Voip Dispose called", ANWDebug.eSeverityType.INFO);
			// The check-and-set is done under the instance lock, so a concurrent Dispose returns
			// here instead of running a second teardown.
			synchronized (ANWIPCall.this) {
				if (isDisposing)
					return;
				isDisposing=true;
			}
			try{
			try{
				ANWDebug.log(TAG ,"Stopping the playing and publish threads...", ANWDebug.eSeverityType.DEBUG);
				ANWDebug.log(TAG ,"Stopping the ping timer...", ANWDebug.eSeverityType.DEBUG);
				if (pingTimer != null) {
					pingTimer.cancel();
					pingTimer = null;
				}
	
				playAgain = false;
				
				if (playAudioHighSpeaker != null && playAudioHighSpeaker.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
						playAudioHighSpeaker.flush();
						playAudioHighSpeaker.stop();
					}
					
				if (playAudioPhoneSpeaker != null && playAudioPhoneSpeaker.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
						playAudioPhoneSpeaker.flush();
						playAudioPhoneSpeaker.stop();
				}
				if (playAudioHighSpeaker!=null){
					playAudioHighSpeaker.release();
				}
				if (playAudioPhoneSpeaker!=null){
					playAudioPhoneSpeaker.release();
				}
				
				// Taking the monitor means the recorder is not released during a read in
				// ReadRecordMicroBuffer.
				synchronized (recordMicroToken) {
						if (recordMicro != null){
							recordMicro.stop();
							recordMicro.release();
							recordMicro=null;
						}
				}
				
				if (threadPlay != null){
					threadPlay.interrupt();
				}
				if (threadPublish != null){
					threadPublish.interrupt();
				}
				// Each join waits at most 5000 ms, so this step can take up to about 10 seconds.
				if (threadPlay != null)
					threadPlay.join(5000);
				if (threadPublish != null)
					threadPublish.join(5000);
				threadPlay = null;
				threadPublish = null;
			}
			catch (Exception ex){
				ANWDebug.log(TAG, "Failed to stop the audio threads.", ex);
			}
			
			try{
				ANWDebug.log(TAG ,"Closing the audio connection...", ANWDebug.eSeverityType.DEBUG);
				// without network, keep the connection to close it after reconnection
				if (!NetworkController.getInstance().checkConnection(false)){
					connectionGhost=connection;
				}
				else{
					connection.Close();
				}
			}
			catch (Exception ex){
				ANWDebug.log(TAG, "Failed to close the audio connection.", ex);
			}
		}catch(Exception ex){
			ANWDebug.log(TAG, "Failed to dispose properly the audio connection.", ex);
		}finally{
			// Clearing the flag lets a later call be disposed; connection, streamPlay and
			// streamPublish keep their references here.
			isDisposing = false;
			audioConnectStateChanged(VoIPCallState.DISCONNECTED);
		}
		}
	}
	
	/**
	 * Teardown joins threadPlay and threadPublish, and both of them call Dispose. Running it on a
	 * new thread keeps a worker from joining itself and keeps callbacks from blocking.
	 */
	public void Dispose() {
		try{
			Thread d = new Thread(new dispose());
			d.start();
		}catch (Exception e){
			ANWDebug.log(TAG ,"Failed to launch the disposing thread about the audio connection.", e);
			audioConnectStateChanged(VoIPCallState.DISCONNECTED);
		}

	}
	
	/**
	 * Sets the write codec and pushes the phoneId stream, then plays resp.incomingStream with the
	 * same 8 kHz mono S16 context and starts the play thread.
	 */
	private void OnLeg(String arg) {
		try {
			ANWDebug.log(TAG, "OnLeg " + arg);
			RSPAudio resp = new RSPAudio(arg);
			connection.Call("setWriteCodec", "\"nm8k\"", null);
			connection.Call("pushNewStream", "\"" + phoneId + "\"", null);

			FLV_CodecContext audioPlayCodecCtx = new FLV_CodecContext();
			audioPlayCodecCtx.mediaType = FLV_MediaType.AUDIO;
			audioPlayCodecCtx.codec = FLV_Codec.CODEC_NONE;
			audioPlayCodecCtx.sampleRate = 8000;
			audioPlayCodecCtx.channelLayout = FLV_ChannelLayout.LAYOUT_MONO;
			audioPlayCodecCtx.sampleFormat = FLV_SampleFormat.SAMPLE_FMT_S16;

			streamPlay = connection.Play(resp.incomingStream, new FLV_Handler() {
				public void handler(String arg) {
					onPlayStatusChanged(arg);
				}
			}, audioPlayCodecCtx);

			try {
				threadPlay = new Thread(PlaySound, "VOIP_Play");
				threadPlay.start();
			} catch (Exception e) {
				e.printStackTrace();
			}

			
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	/**
	 * Moves the leg through its states by sending the request for the next one. At sendrecv it
	 * sets CONNECTED directly, without the logging setter, and sends the first ping; a hangup
	 * triggers Dispose.
	 */
	private void OnLegUpdate(String arg) {
		try {

			ANWDebug.log(TAG ,"OnLegUpdate " + arg);

			RSPAudio resp = new RSPAudio(arg);

			switch (resp.status) {
			case "leg.state.init":
				connection.Call("setLegStateRing", "\"\"", null);
				break;
			case "leg.state.ring":
				connection.Call("setLegStateSendRecv", "\"\"", null);
				break;
			case "leg.state.sendrecv":
				myCallState = VoIPCallState.CONNECTED;
				connection.Call("ping", "\"\"", null);
				break;
			case "leg.state.hangup":
				Dispose();
				break;
			default:
				ANWDebug.log(TAG ,"This status has not been handled " + resp.status);
				break;
			}
		} catch (Exception e) {
			ANWDebug.log(TAG ,e);
		}
	}

	/**
	 * While CONNECTED, each ping reply schedules a single task 10000 ms later that sends the next
	 * ping. That ping's reply schedules the following one, giving a ping about every 10 seconds.
	 */
	private void OnPing(String arg) {
		try {

			ANWDebug.log(TAG ,"OnPing " + arg);
			if (myCallState == VoIPCallState.CONNECTED) {
				pingTimer = new Timer();
				pingTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						try {
	
							if (pingTimer != null){
								// The task cancels its own timer, ending that timer's thread; the
								// next ping reply creates a new one.
								pingTimer.cancel();
								pingTimer=null;
							}
							if (myCallState == VoIPCallState.CONNECTED) {
								try {
									if (connection != null){
										ANWDebug.log(TAG ,"OnPing");
										connection.Call("ping", "\"\"", null);
									}
								} catch (FLV_Exception e) {
									ANWDebug.log(TAG ,"OnPing", e);
								}
							}
						} catch (Exception e) {
							ANWDebug.log(TAG ,e);
						}
					}
				}, 10000);
			}
		} catch (Exception e) {
			ANWDebug.log(TAG ,e);
		}
	}

	/**
	 * This callback and the two below only log their argument.
	 */
	private void SetLogStateHangupResponse(String arg) {
		try {
			ANWDebug.log(TAG ,"SetLogStateHangupResponse " + arg);
		} catch (Exception e) {
			ANWDebug.log(TAG ,e);
		}
	}

	private void OnNotificationHandler(String arg) {
		try {
			ANWDebug.log(TAG ,"OnNotificationHandler: " + arg);
		} catch (Exception e) {
			ANWDebug.log(TAG ,e);
		}
	}

	private void OnStatusHandler(String arg) {
		try {
			ANWDebug.log(TAG ,"OnStatusHandler: " + arg);
		} catch (Exception e) {
			ANWDebug.log(TAG ,e);
		}
	}


	/**
	 * Library log messages pass through the LEVEL filter in logger.
	 */
	@Override
	public void handler(FLV_LogLevel level, String message) {
		logger(level, message);
	}

	@Override
	public void handler(String arg0) {
		try {
		// Ignores null, empty and the literal text "null".
		if (arg0 != null && !arg0.equals("") && !arg0.equals("null")){
			ANWDebug.log(TAG ,"Connection: " + arg0);
			RSPAudio resp = new RSPAudio(arg0);
			// When the connection closes, the controller is notified and the call is stopped. With
			// network, a disconnect action is sent for this audio user; without network, the user
			// is removed locally.
			if (resp.value.equals("NetConnection.Connect.Closed")){
				ANWDebug.log(TAG ,"Connection has been closed");
				ANWController.getInstance().voipDisconnected();
				StopCall();
				if (NetworkController.getInstance().checkConnection(false)){
					ANWController.getInstance().sendAction_userControlsDisconnect(ANWConference.getInstance().getMyAudioUserId());
				}
				else{
					ANWConferenceController.getInstance().removeUser(ANWConference.getInstance().getMyAudioUserId());
				}
			}
			
	
		}
		}catch(Exception e){
			// Any failure here logs only the raw argument.
			ANWDebug.log(TAG ,arg0);
		}
	}

}
