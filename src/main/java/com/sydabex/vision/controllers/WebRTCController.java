/*
 * Runs one WebRTC peer connection for the current conference user. It is a lazily created
 * singleton that registers itself with MainServiceController once a qualifying conference exists.
 * Public entry points such as initializePeerConnection and disposePeerConnection only check guard
 * flags under locks and queue a WEBRTC_INITIALIZATION or WEBRTC_DISPOSE command; the service then
 * calls back into handleCommandFromService, which builds or tears down the factory, capturer,
 * tracks and connection. The local offer is finished in onIceGatheringChange and goes either to
 * the application server or through a three-request HTTP handshake whose answer reaches
 * startPexipStream. ICE state callbacks drive reconnection, the low-consumption toggle and a
 * periodic statistics task that raises bandwidth events and low-bandwidth toasts.
 */
package com.sydabex.vision.controllers;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.tools.network.HttpRequestHelper;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.components.TextureViewRenderer;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.models.toast.VisionToastMessage;
import com.sydabex.vision.service.IControllerUsedByMainService;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceCommands;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;
import com.sydabex.vision.service.eventListeners.IConnectionStateListener;
import com.sydabex.vision.service.eventListeners.ISensorsListener;
import com.sydabex.vision.service.eventListeners.IServerCommandsListener;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class WebRTCController implements PeerConnection.Observer, SdpObserver, IControllerUsedByMainService, CameraVideoCapturer.CameraEventsHandler, IServerCommandsListener, IConnectionStateListener, ISensorsListener {

    /**
     * Single-thread executor created in checkServiceListener; each stats TimerTask hands its
     * getStats call to it, so stats reports are handled one at a time and off the timer thread.
     */
    ExecutorService executor;
    private static final String TAG = "WebRTCController";
    /**
     * Period in milliseconds between statistics polls once the connection is up; the first poll
     * still waits 5000 ms, as scheduled in enableStatsEvents.
     */
    private static final int STAT_CALLBACK_PERIOD = 2000;
    /**
     * Local SDP rewritten by updateSdp when ICE gathering completes; cleared to null at each
     * accepted initialization so a stale offer is never returned while the new one is gathering.
     */
    private String mLocalSdpGenerated = null;
    private AudioTrack mLocalAudioTrack;
    private AudioTrack mRemoteAudioTrack;
    private VideoTrack mLocalVideoTrack;
    private VideoTrack mRemoteVideoTrack;
    /**
     * Built for each initialization and disposed last in executeDisposePeerConnection, after every
     * object created from it.
     */
    private PeerConnectionFactory mFactory = null;
    /**
     * Non-null only between executeInitializePeerConnection and executeDisposePeerConnection;
     * initialization refuses to start while it is set, and disposal refuses to queue while it is
     * null.
     */
    private PeerConnection mConnection = null;
    private MediaStream mMediaStream = null;
    /**
     * Rebuilt both when offering and when applying the remote answer, so the video-receive flag
     * always follows the current low-consumption mode.
     */
    private MediaConstraints mSdpConstraints = null;
    private VideoCapturer mVideoCapturer;
    private VideoSource mVideoSource;
    private SurfaceTextureHelper mSurfaceTextureHelper;
    private final String mRemoteVideoToken = "mRemoteVideoToken"; //lock guarding the remote video track
    private VideoSink mLocalVideoRenderer;
    private VideoSink mRemoteVideoRenderer;
    /**
     * Set once this instance is registered as a service listener; removeServiceListener clears it
     * so a later getInstance can register again.
     */
    private boolean mServiceListenerLoaded = false;
    /**
     * Recreated at every initialization, because enableStatsEvents(false) cancels the whole
     * java.util.Timer and a cancelled Timer accepts no further tasks.
     */
    private Timer statsTimer;
    private TimerTask mStatsTask;
    /**
     * Shared EGL context created once in checkServiceListener and used for the capture surface,
     * hardware video options and both renderers; it is never released here, so it outlives each
     * peer connection.
     */
    private EglBase mRootEglBase = null;
    /**
     * True after ICE failure or a temporary dispose; it makes executeDisposePeerConnection rebuild
     * the connection and makes ICE completion resend or restart the stream.
     */
    private boolean mConnectionLost = false;
    /**
     * Keeps local video paused across background/foreground changes and disconnects even though
     * the pause did not come from toggleVideo.
     */
    private boolean mForceVideoToPause = false;
    /**
     * True once gathering reached COMPLETE and the rewritten offer is stored; reset on FAILED,
     * CLOSED and when a dispose is queued.
     */
    private boolean mIceGatheringCompleted;
    /**
     * Lock object guarding mDisposingInProgress so only one dispose command is queued at a time.
     */
    private String mDisposingToken = "mDisposingToken";
    private boolean mDisposingInProgress = false;
    /**
     * Lock object guarding the two initialization flags below and mConnectionInProgress.
     */
    private final String mInitializationToken = "mInitializationToken";
    private boolean mInitializationInProgress = false;
    /**
     * Set by startPexipStream once the remote answer is applied and cleared by disposal; while
     * true, initializePeerConnection does nothing.
     */
    private boolean mInitializationDone = false;
    /**
     * Counts connection requests sent through the server: incremented per send, decremented for a
     * failed join action and reset to 0 when a remote answer is applied.
     */
    private int mConnectionInProgress = 0;
    private boolean mIsConnected = false;
    /**
     * Paused state as last chosen through toggleVideo; resetCameraError reapplies it to the track.
     */
    private boolean mVideoPaused;
    /**
     * Remembers that the proximity lock, not the user, paused video, so only the matching unlock
     * resumes it.
     */
    private boolean mVideoPausedByProximitySensor = false;
    /**
     * Forces the next disposal to rebuild even without a recorded loss; set by network-available
     * events and by disposePeerConnection(..., true), cleared on CONNECTED.
     */
    private boolean mNeedToReconnect = false;
    private boolean mCameraError = false;
    /**
     * Chooses the path in sendConnection: true sends the offer as a server join action, false runs
     * the direct HTTP handshake.
     */
    private boolean mConnectToLanrotorServer = true;
    /**
     * Chooses which fixed pin, alias and base URL the direct handshake uses; the demo value is the
     * default.
     */
    private ePexipConference mPexipConference = ePexipConference.usePexipDemoConference;
    private String mSentCodecName = "";
    private String mReceivedCodecName = "";
    private int mPacketsSent;
    private int mPacketsSentLost;
    private int mPacketsReceived;
    private int mPacketsReceivedLost;
    private String mCurrentDelayMs = "";
    private String mGoogDecodeMs = "";
    private PeerConnection.IceConnectionState mIceConnectionState;
    private String mGoogAvailableSendBandwidth = "";
    private String mGoogAvailableReceiveBandwidth = "";
    private int mAverageSendBandwidth = 0;
    private int mAverageReceiveBandwidth = 0;
    private String mParticipantUuid; //for Pexip
    private String mCallUuid; //for Pexip
    /**
     * Set when entering low-consumption mode with video already off, so video is switched off
     * again after leaving the mode and reconnecting.
     */
    private boolean mForceVideoToPauseBackFromLowConsumptionMode = false;
    /**
     * Set when a full offer is resent after a loss; on the following reconnect a self-mute toggle
     * is sent one second after CONNECTED and the flag is cleared.
     */
    private boolean mForceMuteAfterSessionIsOver = false;
    /**
     * When true, the next offer neither asks to receive video nor carries a local video track.
     */
    private boolean mLowConsumptionMode = false;
    /**
     * Time of the last low-bandwidth toast; null means none since the last server connection
     * request, which lets the first notice go out at once.
     */
    private Date mLastLowBandwidthNotificationSentTime;
    /**
     * True from lowConsumptionModeToggle until the rebuilt connection reports CONNECTED; it blocks
     * further toggles and suppresses the connection-lost popup meanwhile.
     */
    private boolean mIsWaitingLowConsumptionMode = false;
    /**
     * Rolling window of available-send-bandwidth samples in bps, trimmed in getStats so it never
     * holds more than 7 entries.
     */
    private ArrayDeque mAvailableSendBandwidthHistory = new ArrayDeque(5);
    /**
     * Receive-side counterpart of the send window, filled and trimmed the same way in getStats.
     */
    private ArrayDeque mAvailableReceiveBandwidthHistory = new ArrayDeque(5);

    /**
     * Does no setup; getInstance is what registers the listener and creates the executor and EGL
     * context.
     */
    public WebRTCController() {

    }

    public boolean isIceGatheringCompleted() {
        return mIceGatheringCompleted;
    }

    public String getLocalSdpGenerated() {
        return mLocalSdpGenerated;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public boolean isConnectionLost() {
        return mConnectionLost;
    }

    public boolean isCameraError() {
        return mCameraError;
    }

    /**
     * Reapplies the paused state from mVideoPaused to the local track, which also raises a
     * video-state event, and only then clears the error flag.
     */
    public void resetCameraError() {
        if (mVideoPaused)
            pauseVideo();
        else resumeVideo();
        mCameraError = false;
    }

    /**
     * Video bandwidth in kbps written as the b=AS line into both the remote answer and the local
     * offer; both branches yield 512.
     */
    private int getVideoBandwidth() {
        return VisionNetworkController.getInstance().isUsingWIFI(null) ? 512 : 512;
    }

    /**
     * Capture size and rate passed to startCapture: 1024x768 at 30 fps on Wi-Fi, 480x360 at 30 fps
     * otherwise.
     */
    private VideoFormat getVideoFormat(){
        return VisionNetworkController.getInstance().isUsingWIFI(null) ? new WebRTCController.VideoFormat(1024, 768, 30) : new WebRTCController.VideoFormat(480, 360, 30);
    }

    public boolean isVideoForceToPause() {
        return mForceVideoToPause;
    }

    /**
     * Return unique instance of this class
     *
     * @return the Instance
     */
    public static WebRTCController getInstance() {
        // Every call re-checks registration, so the controller attaches to the service as soon as
        // a qualifying conference exists.
        WebRTCController controller = LazyHolder.INSTANCE;
        controller.checkServiceListener();
        return controller;
    }

    /**
     * Lazy loading of this class
     */
    private static class LazyHolder {
        /**
         * The JVM initializes LazyHolder on first access, so the single instance is built once,
         * when getInstance is first called.
         */
        static final WebRTCController INSTANCE = new WebRTCController();
    }

    /**
     * Registers only when not yet registered, a conference exists and isNvs is true; the executor
     * and EGL context are created here too, so both stay null until these conditions have held
     * once.
     */
    private void checkServiceListener() {
        if (!mServiceListenerLoaded && VisionConferenceController.getInstance().getConference() != null && VisionConferenceController.getInstance().isNvs()) {
            mServiceListenerLoaded = true;
            if (executor == null)
                executor = Executors.newSingleThreadExecutor();
            MainServiceController.getInstance().addServiceListener(this, true);
            if (mRootEglBase == null) {
                mRootEglBase = EglBase.create();
            }
        }
    }

    /**
     * Unregisters once and clears the flag; the executor and EGL context are kept for a later
     * registration.
     */
    public void removeServiceListener() {
        if (mServiceListenerLoaded) {
            mServiceListenerLoaded = false;
            MainServiceController.getInstance().removeServiceListener(this);
        }
    }

    /**
     * Handle Service Commands
     *  @param service           The service that handle the command
     * @param command           The command to handle
     * @param object            A custom object provided by the command to handle
     * @param executionTimeInMs Execution time in milliseconds
     * @param result            Command result
     */
    @Override
    public void handleCommandFromService(MainService service, MainServiceCommands command, Object object, int param1, int param2) {
        // Only the two WebRTC commands queued by initializePeerConnection and
        // disposePeerConnection are acted on; every other command is ignored.
        switch (command) {
            case WEBRTC_INITIALIZATION:
                executeInitializePeerConnection(service);
                break;
            case WEBRTC_DISPOSE:
                executeDisposePeerConnection(service);
                break;
            default:
                break;
        }
    }

    public void initializePeerConnection() {
        try {
            // Connection state is reset even when the guard below rejects the request.
            mIsConnected = false;
            boolean internetAvailable = VisionNetworkController.getInstance().checkConnection(false);
            boolean continueInitialization = false;
            synchronized (mInitializationToken) {
                // Proceeds only when no initialization is running or finished, the network check
                // passed, no connection object exists and no disconnect is underway; in-progress
                // is set inside the lock so two concurrent callers cannot both continue.
                if (!mInitializationInProgress && !mInitializationDone) {
                    if (internetAvailable && mConnection == null && !VisionConnectionController.getInstance().getDisconnectingIsInProgress()) {
                        mInitializationInProgress = true;
                        continueInitialization = true;
                    }
                }
            }
            ANWDebug.log(TAG, "XXX initializePeerConnection continue=" + continueInitialization + " mInitializationInProgress=" + mInitializationInProgress +
                    " mInitializationDone=" + mInitializationDone + " internetAvailable=" + internetAvailable + "connection is null " + (mConnection == null) + ", getDisconnectingIsInProgress " + VisionConnectionController.getInstance().getDisconnectingIsInProgress());

            if (continueInitialization) {
                // Clears the previous offer before queuing so nothing reads a stale SDP while the
                // new ICE gathering runs.
                mLocalSdpGenerated = null;
                MainServiceController.getInstance().execute(MainServiceCommands.WEBRTC_INITIALIZATION);
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * create peerconnection , initiate local stream , sendoffer with local SDPs
     */
    private void executeInitializePeerConnection(MainService service) {
        // The factory is built first because every later object in this method is created from it.
        ANWDebug.log(TAG, "executeInitializePeerConnection called");
        createPeerConnectionFactoryInternal(service);

        MediaConstraints pcConstraints = new MediaConstraints();
        // DTLS-SRTP key agreement is requested as an optional connection constraint.
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        mSdpConstraints = new MediaConstraints();
        mSdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        // In low-consumption mode the offer declines incoming video; IceRestart asks for fresh ICE
        // credentials in each offer.
        mSdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", isLowConsumptionMode() ? "false" : "true"));
        mSdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));

        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        // A single STUN server is read from shared preferences; the stored value carries no
        // scheme, so stun: is prepended.
        String stunServerUrl = SharedPreferencesController.getInstance().getStunServerUrl(service);
        iceServers.add(new PeerConnection.IceServer("stun:" + stunServerUrl));

        // Uses the shared EGL context, which checkServiceListener must already have created before
        // this command runs.
        mFactory.setVideoHwAccelerationOptions(mRootEglBase.getEglBaseContext(), mRootEglBase.getEglBaseContext());
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        // TCP candidates are disabled, RTCP must be multiplexed with RTP and the DTLS certificate
        // uses ECDSA keys.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;

        // A fresh Timer is needed because CLOSED may have cancelled the previous one.
        statsTimer = new Timer();
        // This controller is both the connection observer and the SDP observer, so the ICE
        // callbacks and onCreateSuccess below receive all results of this connection.
        mConnection = mFactory.createPeerConnection(rtcConfig, pcConstraints, this);
        mMediaStream = mFactory.createLocalMediaStream("PEXIP");
        setupAudio(mMediaStream);
        createVideoCapturer();
        // No video track is added when no camera capturer was found or low-consumption mode is on;
        // the audio track is always added.
        if (mVideoCapturer != null && !isLowConsumptionMode())
            mMediaStream.addTrack(createVideoTrack(mVideoCapturer));
        mConnection.addStream(mMediaStream);
        // The offer arrives in onCreateSuccess, becomes the local description and starts ICE
        // gathering; it is sent only after gathering completes.
        mConnection.createOffer(this, mSdpConstraints);
    }


    /**
     * Builds the capture pipeline in order: a texture helper on its own CaptureThread, a video
     * source, capturer initialization against that source's observer, then capture at
     * getVideoFormat's size; the track is stored so isCameraInitialized and the pause helpers can
     * find it.
     */
    private VideoTrack createVideoTrack(@NonNull VideoCapturer capturer) {

        ANWDebug.log(TAG, "Using capturer: " + mVideoCapturer.toString());
        SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", mRootEglBase.getEglBaseContext());
        mSurfaceTextureHelper = surfaceTextureHelper;
        mVideoSource = mFactory.createVideoSource(capturer.isScreencast());
        capturer.initialize(surfaceTextureHelper, MainServiceController.getInstance().getServiceInstance(), mVideoSource.getCapturerObserver());
        VideoFormat videoFormat = getVideoFormat();
        mVideoCapturer.startCapture(videoFormat.width, videoFormat.height, videoFormat.framerate);
        mLocalVideoTrack = mFactory.createVideoTrack("PEXIPv" + 0, mVideoSource);
        return mLocalVideoTrack;
    }

    /**
     * Initializes the WebRTC library for the service context with hardware acceleration off and
     * internal tracing on, then builds a factory with default settings.
     */
    private void createPeerConnectionFactoryInternal(MainService service) {

        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                .builder(service)
                .setFieldTrials(null)
                .setEnableVideoHwAcceleration(false)
                .setEnableInternalTracer(true)
                .createInitializationOptions());

        mFactory = PeerConnectionFactory.builder()
                .createPeerConnectionFactory();
    }

    /**
     * Creates the one local audio track from a default audio source and adds it to the given
     * stream; muteSelfVoIP and unmuteSelfVoIP switch this track.
     */
    private void setupAudio(MediaStream mediaStream) {
        ANWDebug.log(TAG, "setupAudio");
        mLocalAudioTrack = mFactory.createAudioTrack("PEXIPa" + 0, mFactory.createAudioSource(new MediaConstraints()));
        mediaStream.addTrack(mLocalAudioTrack);
    }

    /**
     * True from createVideoTrack until disposal; stays false without a camera or in
     * low-consumption mode.
     */
    public boolean isCameraInitialized() {
        return mLocalVideoTrack != null;
    }

    private void createVideoCapturer() {
        mVideoCapturer = createCameraCapturer(new Camera1Enumerator());
    }

    /**
     * Two passes over the device list: first any front-facing camera, then any other; the first
     * capturer that is created wins, and null means none could be opened. Passing this as the
     * events handler lets onCameraError and onCameraDisconnected set mCameraError.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        ANWDebug.log(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                ANWDebug.log(TAG, "Creating front facing camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, this);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        ANWDebug.log(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                ANWDebug.log(TAG, "Creating other camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, this);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * Initialize local video view
     *
     * @param view The local SurfaceViewRenderer
     * @param alreadyInit whether the view has already been initialized
     */
    public void setLocalRenderer(View view, VideoSink renderer, boolean alreadyInit) {
        // Initializes the view only once, with aspect-fill and hardware scaling, then attaches the
        // sink to the local track after detaching the previous sink, so one local sink receives
        // frames at a time. With no local track nothing is attached; exceptions are only logged.
        try {
            if (!alreadyInit) {
                // Any view that is not a TextureViewRenderer is cast to SurfaceViewRenderer, so
                // other view types end in a logged ClassCastException.
                if (view instanceof TextureViewRenderer) {
                    TextureViewRenderer scaleView = (TextureViewRenderer) view;
                    scaleView.init(mRootEglBase.getEglBaseContext(), null);
                    scaleView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                    scaleView.setEnableHardwareScaler(true);
                } else {
                    SurfaceViewRenderer scaleView = (SurfaceViewRenderer) view;
                    scaleView.init(mRootEglBase.getEglBaseContext(), null);
                    scaleView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                    scaleView.setEnableHardwareScaler(true);
                }
            }
            if (mLocalVideoTrack != null) {

                if (mLocalVideoRenderer != null)
                    mLocalVideoTrack.removeSink(mLocalVideoRenderer);

                mLocalVideoTrack.addSink(renderer);
                mLocalVideoRenderer = renderer;
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * Set remote view on the screen
     *
     * @param view SurfaceViewRenderer on the screen
     */
    public void addRemoteRenderer(View view, VideoSink vRemoteRender) {
        // The remote view is initialized on every call and uses aspect-fit, so the whole remote
        // picture stays visible.
        try {
            if (view instanceof TextureViewRenderer) {
                TextureViewRenderer scaleView = (TextureViewRenderer) view;
                scaleView.init(mRootEglBase.getEglBaseContext(), null);
                scaleView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                scaleView.setEnableHardwareScaler(true);
            } else {
                SurfaceViewRenderer scaleView = (SurfaceViewRenderer) view;
                scaleView.init(mRootEglBase.getEglBaseContext(), null);
                scaleView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                scaleView.setEnableHardwareScaler(true);
            }
            // The remote track is assigned in onAddStream under the same lock; if it has not
            // arrived yet, the sink is not attached.
            synchronized (mRemoteVideoToken) {
                if (mRemoteVideoTrack != null) {
                    mRemoteVideoTrack.addSink(vRemoteRender);
                }
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }


    public void removeRemoteRenderer(View view) {
        // Only logs the view; no sink is detached from the remote track.
        ANWDebug.log(TAG, "removeRemoteRenderer vRemoteRender=" + (view == null ? "NULL" : view.toString()));
    }

    /**
     * Send webrtc connection to the Server or to Pexip directly (depending on application settings)
     * At this step, the application will still not receive remote rtp media stream
     *
     * @param sdp The WebRTC generated offer
     */
    public void sendConnection(Context context, String sdp) {
        // With context null the direct path does nothing, so callers that pass null, such as
        // onIceGatheringChange, reach only the server path.
        ANWDebug.log(TAG, String.format("XXX Send WebRTC connection (SDP) to Server "));
        if (mConnectToLanrotorServer)
            sendConnectionToLanrotorServer(sdp);
        else {
            if (context != null) {
                ANWDebug.log(TAG, "Connect application direct to Pexip", ANWDebug.eSeverityType.WARN);
                // A long toast at the bottom of the screen warns that the direct path is a test
                // route.
                Toast toast = Toast.makeText(context.getApplicationContext(), "Be careful, connection to Pexip without Acme server. Test platform only", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                toast.show();
                sendConnectionToPexip(context, sdp);
            }
        }
    }

    /**
     * Counts the request under the initialization lock, clears the last low-bandwidth notice time
     * so a new toast can be shown at once on this connection, and sends the SDP as a join action;
     * after the direct handshake the SDP passed is null.
     */
    public void sendConnectionToLanrotorServer(String sdp) {
        synchronized (mInitializationToken) {
            mConnectionInProgress++;
        }
        mLastLowBandwidthNotificationSentTime = null;
        ANWDebug.log(TAG, "Send WebRTC connection to Acme server");
        VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_JOINCONFERENCEWITHWEBBROWSER, "WEBRTC", sdp);
    }

    /**
     * Pin sent as the pin query parameter of every direct request; null for the demo conference,
     * and the trailing return covers an unmatched value.
     */
    private String getPinCodeForConnectionToPexip() {
        // TODO: Add pin assoc with the conf
        switch (mPexipConference) {
            case useLanrotorConference51:
                return "YOUR_PEXIP_PIN";
            case usePexipDemoConference:
                return null;
        }
        return null;
    }

    /**
     * Alias placed into the URL path by getPexipUrlBaseForConnectionToPexip.
     */
    private String getAliasForConnectionToPexip() {
        // TODO: Add alias assoc with the conf
        switch (mPexipConference) {
            case useLanrotorConference51:
                return "300000051@dev.example";
            case usePexipDemoConference:
                return "demo.user@pexipdemo.example";
        }
        return null;
    }

    /**
     * Base URL ending in a slash; request_token, participants/<uuid>/calls and
     * .../calls/<uuid>/ack are appended to it by the three handshake steps.
     */
    private String getPexipUrlBaseForConnectionToPexip() {
        String alias = getAliasForConnectionToPexip();

        // TODO: Add alias assoc with the conference
        switch (mPexipConference) {
            case useLanrotorConference51:
                return "https://conferencingnodes.dev.example/api/client/v2/conferences/" + alias + "/";
            case usePexipDemoConference:
                return "https://pexipdemo.com/api/client/v2/conferences/" + alias + "/";
        }
        return null;
    }

    /**
     * Send webrtc connection to Pexip server
     * At this step, the application will still not receive remote rtp media stream
     *
     * @param context The current context
     * @param sdp     The WebRTC generated offer
     */
    public void sendConnectionToPexip(Context context, String sdp) {
        // First of three chained asynchronous POSTs: it asks for a token with a display name, and
        // on success reads result.token and result.participant_uuid to start the call step. JSON
        // errors and HTTP failures are only logged, so the chain stops there with no event raised.
        ANWDebug.log(TAG, "Send WebRtc connection to Pexip server");
        final HttpRequestHelper httpRequestHelper = new HttpRequestHelper();
        Map<String, String> queryString = new HashMap<>();
        queryString.put("pin", getPinCodeForConnectionToPexip());

        final String urlRequestToken = getPexipUrlBaseForConnectionToPexip() + "request_token";

        Map params = new HashMap<String, String>();
        params.put("display_name", getNameForConnectionToPexip());
        JSONObject jsonObj = new JSONObject(params);

        ANWDebug.log(TAG, "Send request: " + urlRequestToken);

        httpRequestHelper.postAsync(urlRequestToken, jsonObj, new HttpRequestHelper.Callbacks() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] body) {
                try {
                    String content = new String(body);
                    JSONObject jsonObj = new JSONObject(content);
                    jsonObj = jsonObj.getJSONObject("result");
                    String token = jsonObj.getString("token");
                    String participantUuid = jsonObj.getString("participant_uuid");
                    sendConnectionToPexipRequestCall(context, token, participantUuid, sdp);
                } catch (JSONException e) {
                    ANWDebug.log(TAG, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] body, Throwable error) {
                String content = body != null ? new String(body) : null;
                ANWDebug.log(TAG, content, error);
            }
        }, queryString);
    }

    /**
     * Second step to send webrtc connection to Pexip server
     * At this step, the application will still not receive remote rtp media stream
     *
     * @param context The current context
     * @param token   Received from the first call
     * @param sdp     The WebRTC generated offer
     */
    public void sendConnectionToPexipRequestCall(final Context context, final String token, final String participantUuid, String sdp) {
        // Second step: posts the token, call type and local offer to the participant's calls
        // endpoint; on success the result's call_uuid and sdp answer go to the ack step.
        ANWDebug.log(TAG, String.format("Connection to Pexip on success (participantUuid: %1$s)", participantUuid));

        final HttpRequestHelper httpRequestHelper = new HttpRequestHelper();

        Map<String, String> queryString = new HashMap<>();
        queryString.put("pin", getPinCodeForConnectionToPexip());

        Map params = new HashMap<String, String>();
        params.put("token", token);
        params.put("call_type", "WEBRTC");
        params.put("sdp", sdp);
        JSONObject jsonObj = new JSONObject(params);

        String urlNodeRequest = getPexipUrlBaseForConnectionToPexip() + "participants/" + participantUuid + "/calls";
        ANWDebug.log(TAG, "Send request: " + urlNodeRequest);
        httpRequestHelper.postAsync(urlNodeRequest, jsonObj, new HttpRequestHelper.Callbacks() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] body) {
                try {
                    String content = new String(body);
                    JSONObject jsonObj = new JSONObject(content);
                    jsonObj = jsonObj.getJSONObject("result");
                    String callUuid = jsonObj.getString("call_uuid");
                    String remoteSdp = jsonObj.getString("sdp");
                    sendConnectionToPexipRequestCallAck(context, token, participantUuid, callUuid, remoteSdp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] body, Throwable error) {
                String content = body != null ? new String(body) : null;
                ANWDebug.log(TAG, content, error);
            }
        }, queryString);
    }

    /**
     * Third and last step to send webrtc connection to Pexip server
     * At this step, the application will still not receive remote rtp media stream
     *
     * @param context   The current context
     * @param remoteSdp The SDP answer received from Pexip
     */
    public void sendConnectionToPexipRequestCallAck(final Context context, final String token, final String participantUuid, final String callUuid, final String remoteSdp) {
        // Last step: acknowledges the call with the token; only after the ack succeeds is the
        // answer applied and the server notified.
        ANWDebug.log(TAG, String.format("Call to Pexip on success, send ack for receive video (participantUuid: %1$s, callUuid:%2$s, remoteSdp: %3$s)", participantUuid, callUuid, remoteSdp));

        final HttpRequestHelper httpRequestHelper = new HttpRequestHelper();

        Map<String, String> queryString = new HashMap<>();
        queryString.put("pin", getPinCodeForConnectionToPexip());

        Map params = new HashMap<String, String>();
        params.put("token", token);
        JSONObject jsonObj = new JSONObject(params);

        String urlNodeRequest = getPexipUrlBaseForConnectionToPexip() + "participants/" + participantUuid + "/calls/" + callUuid + "/ack";
        ANWDebug.log(TAG, "Send request: " + urlNodeRequest);
        httpRequestHelper.postAsync(urlNodeRequest, jsonObj, new HttpRequestHelper.Callbacks() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] body) {
                ANWDebug.log(TAG, "Send ack success");

                // getInstance returns this same singleton, so the answer is applied to the
                // connection that produced the offer.
                WebRTCController.getInstance().startPexipStream(participantUuid, callUuid, null, remoteSdp);
                // The server is told about the call with a null SDP, which also counts one more
                // connection request.
                sendConnectionToLanrotorServer(null);
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] body, Throwable error) {
                String content = body != null ? new String(body) : null;
                ANWDebug.log(TAG, content, error);
            }
        }, queryString);
    }

    /**
     * Start pexip WebRTC stream
     *
     * @param remoteSdp The SDP answer received from Pexip
     */
    public void startPexipStream(String participantUuid, String callUuid, String localSdp, String remoteSdp) {
        // Stores the participant and call ids for later stream restarts, edits the answer, sets it
        // as remote description, then marks initialization done and clears the request count; from
        // then on initializePeerConnection does nothing until disposal clears the flags.
        try {
            ANWDebug.log(TAG, "startPexipStream with remote sdp:\r\n");

            mParticipantUuid = participantUuid;
            mCallUuid = callUuid;

            // Only that exact line, including its CRLF, is removed; any other form of the
            // extension line stays in place.
            remoteSdp = remoteSdp.replace("a=extmap:4 urn:3gpp:video-orientation\r\n", "");

            mSdpConstraints = new MediaConstraints();
            mSdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            mSdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", isLowConsumptionMode() ? "false" : "true"));
            // The answer gets the bandwidth line only, with no NACK line and no profile rewrite,
            // unlike the local offer.
            remoteSdp = updateSdp(SessionDescription.Type.ANSWER, remoteSdp, getVideoBandwidth(), false, false);
            SessionDescription sdp = new SessionDescription(SessionDescription.Type.ANSWER, remoteSdp);

            mConnection.setRemoteDescription(this, sdp);
            // The result arrives in onCreateSuccess, which sets it as local description.
            mConnection.createAnswer(this, mSdpConstraints);

            synchronized (mInitializationToken) {
                mConnectionInProgress = 0;
                mInitializationInProgress = false;
                mInitializationDone = true;
            }

        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * temporary keeps the session recoverable by recording a loss so the rebuild happens after
     * teardown; a permanent call clears the loss, the reconnect request and the forced pause
     * first. needReconnect requests a rebuild in either case.
     */
    public void disposePeerConnection(boolean temporary, boolean needReconnect) {
        try {
            if (mConnectionLost && !temporary) {
                mConnectionLost = false;
                mNeedToReconnect = false;
            }
            if (!temporary)
                mForceVideoToPause = false;
            if (needReconnect)
                mNeedToReconnect = true;

            boolean continueInitialization = false;
            synchronized (mDisposingToken) {
                // Only one dispose is queued at a time, and only while a connection exists;
                // mConnectionLost is set here from temporary. Example: FAILED calls (true, false),
                // giving mConnectionLost = true and a rebuild after teardown.
                if (!mDisposingInProgress && mConnection != null) {
                    mDisposingInProgress = true;
                    mConnectionLost = temporary;
                    continueInitialization = true;
                }
            }
            if (continueInitialization) {
                // Cleared before the command runs so no caller treats the old offer as ready.
                mIceGatheringCompleted = false;
                MainServiceController.getInstance().execute(MainServiceCommands.WEBRTC_DISPOSE);
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * Tears down in dependency order: stream detached, connection closed and disposed, then media
     * stream, capturer, texture helper and video source, track references dropped, factory last.
     * Flags are reset so a new initialization can start, and WEBRTC_DISPOSED is raised in finally
     * even after an exception.
     */
    private void executeDisposePeerConnection(MainService service) {
        try {
            ANWDebug.log(TAG, "DisposePeerConnection called");

            if (mConnection != null) {
                if (mMediaStream != null)
                    mConnection.removeStream(mMediaStream);
                mConnection.close();
                mConnection.dispose();
                mConnection = null;
            }
            if (mMediaStream != null) {
                mMediaStream.dispose();
            }
            if (mVideoCapturer != null) {
                try {
                    mVideoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    // The interrupt is rethrown unchecked and caught by the outer handler, which
                    // skips the remaining steps and goes straight to finally.
                    throw new RuntimeException(e);
                }
                mVideoCapturer.dispose();
                mVideoCapturer = null;
            }
            if (mSurfaceTextureHelper != null) {
                mSurfaceTextureHelper.dispose();
                mSurfaceTextureHelper = null;
            }
            if (mVideoSource != null) {
                mVideoSource.dispose();
                mVideoSource = null;
            }
            if (mLocalVideoTrack != null) {
                mLocalVideoTrack = null;
            }
            if (mRemoteVideoTrack != null) {
                mRemoteVideoTrack = null;
            }
            if (mLocalAudioTrack != null) {
                mLocalAudioTrack = null;
            }
            if (mRemoteAudioTrack != null) {
                mRemoteAudioTrack = null;
            }
            if (mFactory != null) {
                mFactory.dispose();
                mFactory = null;
            }
            synchronized (mInitializationToken) {
                mInitializationInProgress = false;
                mInitializationDone = false;
            }
            synchronized (mDisposingToken) {
                mDisposingInProgress = false;
            }

            VisionUser myVisionUser = VisionConferenceController.getInstance().getMyWebUser();

            // Low-consumption mode survives a requested reconnect, a pending toggle, the global
            // tweak setting or a recorded loss; any other dispose turns it off.
            if (!mNeedToReconnect && !mIsWaitingLowConsumptionMode && !SettingsController.getInstance().settings.globalVideoTweakMode && !mConnectionLost)
                mLowConsumptionMode = false;

            // Rebuilds only for a user outside the lobby, when a reconnect was requested or a loss
            // was recorded and the network check passes; low-consumption toggles take this path
            // because they dispose with temporary = true.
            if (myVisionUser != null && !myVisionUser.isInLobby() &&
                    (mNeedToReconnect || (mConnectionLost && VisionNetworkController.getInstance().checkConnection(true)))) {
                ANWDebug.log(TAG, "DisposePeerConnection call initializePeerConnection");
                initializePeerConnection();
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        } finally {
            raiseEvent(VisionMainServiceCallback.WEBRTC_DISPOSED);
            ANWDebug.log(TAG, "DisposePeerConnection finished");
        }
    }


    //Mute my VoIP
    public void muteSelfVoIP() {
        // Does nothing before setupAudio or after disposal, since the track reference is null
        // then.
        if (mLocalAudioTrack != null) {
            mLocalAudioTrack.setEnabled(false);
        }
    }

    //UnMute my VoIP
    public void unmuteSelfVoIP() {
        if (mLocalAudioTrack != null) {
            mLocalAudioTrack.setEnabled(true);
        }
    }

    //Mute speaker
    public void muteSpeaker() {
        // The remote audio track is only set in onAddStream; before that, and after disposal, this
        // does nothing.
        if (mRemoteAudioTrack != null) {
            mRemoteAudioTrack.setEnabled(false);
        }
    }

    //Unmute speaker
    public void unmuteSpeaker() {
        if (mRemoteAudioTrack != null) {
            mRemoteAudioTrack.setEnabled(true);
        }
    }

    //Mute my localvideo
    void pauseVideo() {
        // Disables the local track and raises WEBRTC_VIDEOSTATE_CHANGED with value true, meaning
        // paused, both on the service and through MainServiceController; mVideoPaused is left as
        // toggleVideo last set it.
        if (mLocalVideoTrack != null) {
            mLocalVideoTrack.setEnabled(false);
            MainService service = MainServiceController.getInstance().getServiceInstance();
            Bundle bundle = new Bundle();
            bundle.putSerializable("value", true);
            raiseEvent(service, VisionMainServiceCallback.WEBRTC_VIDEOSTATE_CHANGED, bundle);
            MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.WEBRTC_VIDEOSTATE_CHANGED, bundle);
        }
    }

    //unmute my localvideo
    void resumeVideo() {
        // Mirror of pauseVideo with value false; nothing happens without a local track.
        if (mLocalVideoTrack != null) {
            mLocalVideoTrack.setEnabled(true);
            MainService service = MainServiceController.getInstance().getServiceInstance();
            Bundle bundle = new Bundle();
            bundle.putSerializable("value", false);
            raiseEvent(service, VisionMainServiceCallback.WEBRTC_VIDEOSTATE_CHANGED, bundle);
            MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.WEBRTC_VIDEOSTATE_CHANGED, bundle);
        }
    }

    public boolean isVideoEnabled() {
        if (mLocalVideoTrack != null)
            return mLocalVideoTrack.enabled();
        return false;
    }

    /**
     * The event value carries the paused state, so it is the inverse of enable.
     */
    public void enableLocalVideoTrack(boolean enable) {
        if (mLocalVideoTrack != null) {
            Log.d(TAG, "enableLocalVideoTrack " + enable);
            mLocalVideoTrack.setEnabled(enable);
            MainService service = MainServiceController.getInstance().getServiceInstance();
            Bundle bundle = new Bundle();
            bundle.putSerializable("value", !enable);
            raiseEvent(service, VisionMainServiceCallback.WEBRTC_VIDEOSTATE_CHANGED, bundle);
            MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.WEBRTC_VIDEOSTATE_CHANGED, bundle);
        }
    }

    /**
     * Flips the local track and raises the video-state event with the new paused value; resuming
     * also clears mForceVideoToPause. Returns true only when a track exists and is now enabled,
     * and keeps mVideoPaused in step; with no track the event says paused = false and the method
     * returns false.
     */
    public boolean toggleVideo() {
        boolean videoPaused = false;
        if (mLocalVideoTrack != null && mLocalVideoTrack.enabled()) {
            videoPaused = true;
            mLocalVideoTrack.setEnabled(false);
        } else {
            if (mLocalVideoTrack != null)
                mLocalVideoTrack.setEnabled(true);
            mForceVideoToPause = false;
            videoPaused = false;
        }
        MainService service = MainServiceController.getInstance().getServiceInstance();
        Bundle bundle = new Bundle();
        bundle.putSerializable("value", videoPaused);
        raiseEvent(service, VisionMainServiceCallback.WEBRTC_VIDEOSTATE_CHANGED, bundle);
        MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.WEBRTC_VIDEOSTATE_CHANGED, bundle);
        if (mLocalVideoTrack != null){
            mVideoPaused = !mLocalVideoTrack.enabled();
            return mLocalVideoTrack.enabled();
        }
        mVideoPaused = false;
        return false;
    }

    /**
     * Rewrites an SDP as text. addNackPli appends a wildcard NACK/PLI feedback line at the end,
     * fromWebSdp swaps the UDP/TLS/RTP/SAVPF profile for RTP/SAVPF, and wrapping the text in a
     * SessionDescription returns it as-is.
     */
    private String updateSdp(SessionDescription.Type type, String sdp, int videoBw, boolean fromWebSdp, boolean addNackPli) {
        //A video bandwidth of -1 leaves the SDP lines untouched; otherwise a b=AS line is added after the video media line
        if (videoBw == -1) {
            if (addNackPli) {
                sdp += "a=rtcp-fb:* nack pli\r\n";
            }
        } else {
            String[] lines = sdp.split("\r\n");
            StringBuilder builder = new StringBuilder();
            int videoMLineIndex = 0;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].startsWith("m=video ")) {
                    videoMLineIndex = i;
                }
                builder.append(lines[i]).append("\r\n");
                // The check runs after line i is appended, so b=AS goes after the line following
                // m=video. Example: m=video at index 5 and c=IN at 6 put b=AS:512 after index 6;
                // m=video at index 0 or as the last line adds nothing.
                if (videoMLineIndex != 0 && videoMLineIndex == i - 1) {
                    builder.append("b=AS:").append(videoBw).append("\r\n");
                }
            }
            if (addNackPli) {
                builder.append("a=rtcp-fb:* nack pli").append("\r\n");
            }
            sdp = builder.toString();
        }
        if (fromWebSdp)
            sdp = sdp.replace("UDP/TLS/RTP/SAVPF", "RTP/SAVPF");

        SessionDescription newSdp = new SessionDescription(type, sdp);

        return newSdp.description;
    }

    /*SDP*/

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {

        // Both the offer from executeInitializePeerConnection and the answer from startPexipStream
        // end up here as local description; setting the offer starts ICE gathering, which ends in
        // onIceGatheringChange.
        mConnection.setLocalDescription(this, sessionDescription);

    }

    @Override
    public void onSetSuccess() {
        ANWDebug.log(TAG, "onSetSuccess");
    }

    /**
     * Create and set failures are only logged; nothing retries or raises an event.
     */
    @Override
    public void onCreateFailure(String s) {
        ANWDebug.log(TAG, "onCreateFailure: " + s, ANWDebug.eSeverityType.WARN);
    }

    @Override
    public void onSetFailure(String s) {
        ANWDebug.log(TAG, "onSetFailure: " + s, ANWDebug.eSeverityType.WARN);
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        ANWDebug.log(TAG, "onSignalingChange" + signalingState.toString(), ANWDebug.eSeverityType.WARN);
    }

    /**
     * Central state machine: CONNECTED finishes a connect, a reconnect or a pending
     * low-consumption toggle; DISCONNECTED shows the lost-connection popup; FAILED starts a
     * temporary dispose that rebuilds the connection; CLOSED stops statistics and empties the
     * bandwidth windows. Exceptions are logged so none leave the WebRTC callback.
     */
    @Override
    public void onIceConnectionChange(final PeerConnection.IceConnectionState iceConnectionState) {
        ANWDebug.log(TAG, "XXX onIceConnectionChange: " + iceConnectionState.toString());
        mIceConnectionState = iceConnectionState;
        try {
            switch (iceConnectionState) {
                case CONNECTED:
                    mIsConnected = true;
                    mNeedToReconnect = false;

                    // Close connection lost
                    ANWDebug.log(TAG, "CONNECTED connection state: closing connection lost popup");
                    VisionPopupController.getInstance().closeGlobalPopup(VisionPopupController.MessageType.MESSAGETYPE_CONNECTION_LOST);

                    // A loss recorded by FAILED or by a temporary dispose turns this connect into
                    // a reconnect, which raises WEBRTC_RECONNECTED instead of WEBRTC_CONNECTED.
                    if (mConnectionLost) {
                        Log.d(TAG, "WebRTC REconnected after connection loss");
                        mConnectionLost = false;
                        raiseEvent(VisionMainServiceCallback.WEBRTC_RECONNECTED);

                        enableStatsEvents(true, STAT_CALLBACK_PERIOD);

                        if (mForceMuteAfterSessionIsOver) {
                            // The sleep blocks this callback for one second before the self-mute
                            // toggle is sent to the server.
                            Thread.sleep(1000);
                            VisionServerCommandsHelper.selfMuteToggle(true);
                            mForceMuteAfterSessionIsOver = false;
                        }
                    } else {
                        ANWDebug.log(TAG, "WebRTC connected (not reconnected)");
                        mConnectionLost = false;
                        raiseEvent(VisionMainServiceCallback.WEBRTC_CONNECTED);
                        MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.WEBRTC_CONNECTED, null);
                        enableStatsEvents(true, STAT_CALLBACK_PERIOD);
                    }

                    // Send low consumption mode changed event
                    if (mIsWaitingLowConsumptionMode) {
                        mIsWaitingLowConsumptionMode = false;
                        if (!isLowConsumptionMode() && mForceVideoToPauseBackFromLowConsumptionMode && !mForceVideoToPause){
                            enableLocalVideoTrack(false);
                            mForceVideoToPauseBackFromLowConsumptionMode = false;
                        }
                        ANWDebug.log(TAG, "raiseEvent VisionServiceCallback.MAIN_ACTIVITY_LOW_CONSUMPTION_MODE_CHANGED");
                        MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.MAIN_ACTIVITY_LOW_CONSUMPTION_MODE_CHANGED, null);
                        raiseEvent(VisionMainServiceCallback.MAIN_ACTIVITY_LOW_CONSUMPTION_MODE_CHANGED);
                    }
                    break;
                case DISCONNECTED:
                    mIsConnected = false;
                    ANWDebug.log(TAG, "DISCONNECTED connection state: displaying connection lost popup");
                    // During a low-consumption toggle the drop is expected, so no popup is shown;
                    // otherwise video already off is marked as forced so the foreground handler
                    // does not resume it.
                    if (!isWaitingLowConsumptionMode()) {
                        if (!isVideoEnabled())
                            mForceVideoToPause = true;
                        VisionPopupController.getInstance().displayGlobalPopup(VisionPopupController.MessageType.MESSAGETYPE_CONNECTION_LOST);
                    }
                    raiseEvent(VisionMainServiceCallback.WEBRTC_DISCONNECTED);
                    break;
                case FAILED:
                    // The loss is recorded before disposing so executeDisposePeerConnection
                    // rebuilds and ICE completion then resends or restarts the stream.
                    mConnectionLost = true;
                    mIsConnected = false;
                    mIceGatheringCompleted = false;
                    disposePeerConnection(true, false);
                    ANWDebug.log(TAG, "WebRTC stream state has failed, trying to reconnect");
                    raiseEvent(VisionMainServiceCallback.WEBRTC_RECONNECTION_FAILED);
                    break;
                case CLOSED:
                    mIsConnected = false;
                    mIceGatheringCompleted = false;
                    mAvailableReceiveBandwidthHistory.clear();
                    mAvailableSendBandwidthHistory.clear();
                    // Cancels the whole timer; the next initialization creates a new one.
                    enableStatsEvents(false, STAT_CALLBACK_PERIOD);
                    ANWDebug.log(TAG, "WebRTC stream state is closed");
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
        ANWDebug.log(TAG, "ConneconIceConnectionReceivingChange" + b);
    }

    /**
     * Only COMPLETE matters: the local description, now holding all candidates, is rewritten with
     * the bandwidth line, NACK/PLI feedback and plain RTP/SAVPF profile and stored as the offer.
     * WEBRTC_ICE_GATHERING_COMPLETE is raised in every COMPLETE case, even when no local
     * description exists.
     */
    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {

        ANWDebug.log(TAG, "XXX onIceGatheringChange " + iceGatheringState);
        if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE) {

            SessionDescription localSdp = mConnection.getLocalDescription();
            if (localSdp != null) {
                mLocalSdpGenerated = updateSdp(localSdp.type, localSdp.description, getVideoBandwidth(), true, true);

                // After a loss, and unless isCallingMe reports true, the new offer is either sent
                // again as a full join with mute-on-entry and video-on-entry set, or, when no
                // WebRTC reconnection is in progress, sent as a stream restart using the stored
                // participant and call ids; the restart is skipped if either id is empty.
                if (mConnectionLost && !VisionDialController.getInstance().isCallingMe()) {
                    if (VisionConnectionController.getInstance().getWebRTCReconnectionInProgress()) {
                        ANWDebug.log(TAG, "Send updated SDP");
                        mForceMuteAfterSessionIsOver = true;
                        VisionConferenceController.getInstance().muteOnEntry(true);
                        VisionConferenceController.getInstance().videoOnEntry(true);
                        sendConnection(null, getLocalSdpGenerated());
                    } else {
                        ANWDebug.log(TAG, "Calling ActionCode RestartPexipStream");
                        if (!Utils.isEmpty(mParticipantUuid) && !Utils.isEmpty(mCallUuid))
                            VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_RESTARTPEXIPSTREAM, "WEBRTC", mLocalSdpGenerated, mParticipantUuid, mCallUuid);
                    }
                }
            }

            ANWDebug.log(TAG, "Broadcasting event WEBRTC_ICE_GATHERING_COMPLETE");
            mIceGatheringCompleted = true;
            MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.WEBRTC_ICE_GATHERING_COMPLETE, null);
        }
    }

    /**
     * Candidates are not sent one by one; they reach the peer only inside the full SDP sent after
     * gathering completes.
     */
    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        ANWDebug.log(TAG, "Received IceCandidate: " + iceCandidate.sdp);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        ANWDebug.log(TAG, "onIceCandidatesRemoved");
    }

    /**
     * Takes the remote audio track only when the stream holds exactly one, and mutes the speaker
     * at once when myUserHasAudioUser is true; the remote video track is likewise taken only when
     * it is the only one, and stored under mRemoteVideoToken for addRemoteRenderer.
     */
    @Override
    public void onAddStream(MediaStream mediaStream) {

        if (mediaStream.audioTracks.size() == 1) {
            mRemoteAudioTrack = mediaStream.audioTracks.get(0);
            if (VisionConferenceController.getInstance().myUserHasAudioUser()) {
                muteSpeaker();
            }
        }
        if (mediaStream.videoTracks.size() == 1) {
            synchronized (mRemoteVideoToken) {
                mRemoteVideoTrack = mediaStream.videoTracks.get(0);
            }
        }
    }

    public boolean isLowConsumptionMode() {
        return mLowConsumptionMode;
    }

    public boolean isWaitingLowConsumptionMode() {
        return mIsWaitingLowConsumptionMode;
    }

    /**
     * Sets the flag without rebuilding; it takes effect at the next initialization.
     */
    public void setLowConsumptionMode(boolean lowConsumptionMode) {
        this.mLowConsumptionMode = lowConsumptionMode;
    }

    /**
     * Ignored while a toggle is pending. Flips the mode, records whether video was off when
     * entering it, then disposes temporarily so the connection is rebuilt with or without video;
     * the toggle ends in the CONNECTED branch of onIceConnectionChange.
     */
    public void lowConsumptionModeToggle() {
        if (!mIsWaitingLowConsumptionMode) {
            mIsWaitingLowConsumptionMode = true;
            mLowConsumptionMode = !mLowConsumptionMode;
            if (mLowConsumptionMode) {
                mForceVideoToPauseBackFromLowConsumptionMode = !isVideoEnabled();
            }
            disposePeerConnection(true, false);
        }
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        ANWDebug.log(TAG, "onRemoveStream");
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        ANWDebug.log(TAG, "onDataChannel");
    }

    @Override
    public void onRenegotiationNeeded() {
        ANWDebug.log(TAG, "onRenegotiationNeeded");
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        ANWDebug.log(TAG, "onAddTrack");
    }

    /**
     * Raises on the current service instance directly; MainServiceController listeners are not
     * reached by this overload, which is why several callers raise both.
     */
    private void raiseEvent(VisionMainServiceCallback type) {
        MainService service = MainServiceController.getInstance().getServiceInstance();
        service.raiseEvent(type);
    }

    private void raiseEvent(MainService service, VisionMainServiceCallback type, Bundle bundle) {
        service.raiseEvent(type, bundle);
    }

    /**
     * Camera errors and disconnects only set mCameraError; resetCameraError reapplies the paused
     * state and clears it.
     */
    @Override
    public void onCameraError(String s) {
        ANWDebug.log(TAG, "onCameraError: " + s, ANWDebug.eSeverityType.WARN);
        mCameraError = true;
    }

    @Override
    public void onCameraDisconnected() {
        ANWDebug.log(TAG, "onCameraDisconnected", ANWDebug.eSeverityType.WARN);
        mCameraError = true;
    }

    @Override
    public void onCameraFreezed(String s) {
        ANWDebug.log(TAG, "onCameraFreezed + " + s, ANWDebug.eSeverityType.VERBOSE);
    }

    @Override
    public void onCameraOpening(String s) {
        ANWDebug.log(TAG, "onCameraOpening: " + s, ANWDebug.eSeverityType.VERBOSE);
    }

    @Override
    public void onFirstFrameAvailable() {
        ANWDebug.log(TAG, "onFirstFrameAvailable", ANWDebug.eSeverityType.VERBOSE);
    }

    @Override
    public void onCameraClosed() {
        ANWDebug.log(TAG, "onCameraClosed", ANWDebug.eSeverityType.VERBOSE);
    }

    /**
     * Enabling replaces any scheduled task with one that first fires after 5000 ms and then every
     * periodMs, each run queuing getStats on the single-thread executor. Disabling cancels
     * statsTimer itself, not just the task.
     */
    private void enableStatsEvents(boolean enable, int periodMs) {

        if (enable) {
            try {
                if (mStatsTask != null)
                    mStatsTask.cancel();
                mStatsTask = new TimerTask() {
                    @Override
                    public void run() {
                        executor.execute(() -> getStats());
                    }
                };
                // schedule throws on a cancelled timer; that exception is caught and logged here.
                statsTimer.schedule(mStatsTask, 5000, periodMs);
            } catch (Exception e) {
                Log.e(TAG, "Can not schedule statistics timer", e);
            }
        } else {
            statsTimer.cancel();
        }
    }

    /**
     * Polls the legacy stats reports asynchronously. Each VideoBwe report or video ssrc report
     * updates the sent, received or bandwidth fields depending on its keys, then raises a
     * formatted NETWORK_BANDWIDTH_STATS text and runs the low-bandwidth check. Returns at once
     * when no connection exists.
     */
    final void getStats() {
        if (mConnection == null)
            return;
        boolean success = mConnection.getStats(reports -> {
            for (StatsReport report : reports) {
                // && binds tighter than ||, so the mediaType test applies to ssrc reports only and
                // every VideoBwe report passes.
                if (report.type.equals("VideoBwe") || report.type.equals("ssrc") && statReportHasValue(report, "mediaType") && statReportGetValue(report, "mediaType").equals("video")) {
                    // A report with bytesSent is taken as the outgoing video stream and one with
                    // bytesReceived as the incoming one; only a VideoBwe report with neither key
                    // updates the bandwidth windows.
                    if (statReportHasValue(report, "bytesSent")) {
                        mSentCodecName = statReportGetValue(report, "googCodecName");
                        mPacketsSent = Integer.parseInt(statReportGetValue(report, "packetsSent"));
                        mPacketsSentLost = Integer.parseInt(statReportGetValue(report, "packetsLost"));
                    } else if (statReportHasValue(report, "bytesReceived")) {
                        mReceivedCodecName = statReportGetValue(report, "googCodecName");
                        mPacketsReceived = Integer.parseInt(statReportGetValue(report, "packetsReceived"));
                        mPacketsReceivedLost = Integer.parseInt(statReportGetValue(report, "packetsLost"));
                        mCurrentDelayMs = statReportGetValue(report, "googCurrentDelayMs");
                        mGoogDecodeMs = statReportGetValue(report, "googDecodeMs");
                    } else if (report.type.equals("VideoBwe")) {
                        mGoogAvailableSendBandwidth = statReportGetValue(report, "googAvailableSendBandwidth");

                        mAvailableSendBandwidthHistory.add(Integer.parseInt(mGoogAvailableSendBandwidth));
                        // Adding first and trimming at 8 keeps at most 7 samples, dropping the
                        // oldest.
                        if (mAvailableSendBandwidthHistory.size() == 8)
                            mAvailableSendBandwidthHistory.remove();
                        int totalSum = 0;
                        Iterator itAvSend = mAvailableSendBandwidthHistory.iterator();
                        while (itAvSend.hasNext()) {
                            totalSum += Integer.parseInt(itAvSend.next().toString());
                        }
                        // Dividing by 7 gives the true mean only once the window is full, which is
                        // why the text and estimateLowNetworkCondition use the averages only at
                        // size 7. Example: seven samples of 90000 give 630000 / 7 = 90000, while
                        // three give 270000 / 7 = 38571.
                        mAverageSendBandwidth = totalSum / 7;

                        mGoogAvailableReceiveBandwidth = statReportGetValue(report, "googAvailableReceiveBandwidth");
                        mAvailableReceiveBandwidthHistory.add(Integer.parseInt(mGoogAvailableReceiveBandwidth));
                        if (mAvailableReceiveBandwidthHistory.size() == 8)
                            mAvailableReceiveBandwidthHistory.remove();
                        totalSum = 0;
                        Iterator itAvReceive = mAvailableReceiveBandwidthHistory.iterator();
                        while (itAvReceive.hasNext()) {
                            totalSum += Integer.parseInt(itAvReceive.next().toString());
                        }
                        mAverageReceiveBandwidth = totalSum / 7;
                    }
                    // Integer percentages: 5 lost of 200 sent gives 500 / 200 = 2, and zero
                    // packets gives 0 instead of dividing by zero.
                    int statsPacketLostPercent = (mPacketsSent != 0 ? ((mPacketsSentLost * 100) / mPacketsSent) : 0);
                    int statsPacketReceivedLostPercent = (mPacketsReceived != 0 ? ((mPacketsReceivedLost * 100) / mPacketsReceived) : 0);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("value", "Ice connection state:" + mIceConnectionState + "\r\n\r\n" +
                            "SENT\r\n" +
                            "Codec:" + mSentCodecName + "\r\n" +
                            "Packets sent " + mPacketsSent + "\r\n" +
                            "Packets lost " + mPacketsSentLost +
                            " (" + statsPacketLostPercent + "%)\r\n" +
                            "googAvailableSendBandwidth " + mGoogAvailableSendBandwidth + " bps\r\n" +
                            (mAvailableSendBandwidthHistory.size() == 7 ? "average googAvailableSendBandwidth (last 5 sec) " + mAverageSendBandwidth + "bps\r\n\r\n" : "\r\n") +
                            "RECEIVED\r\n" +
                            "Codec:" + mReceivedCodecName + "\r\n" +
                            "Packets received " + mPacketsReceived + "\r\n" +
                            "Packets lost " + mPacketsReceivedLost +
                            " (" + statsPacketReceivedLostPercent + "%)\r\n" +
                            "currentDelayMs " + mCurrentDelayMs + "\r\n" +
                            "googDecodeMs " + mGoogDecodeMs + "\r\n" +
                            "googAvailableReceiveBandwidth " + mGoogAvailableReceiveBandwidth + " bps\r\n" +
                            (mAvailableReceiveBandwidthHistory.size() == 7 ? "average googAvailableReceiveBandwidth (last 5 sec) " + mAverageReceiveBandwidth + " bps" : ""));
                    MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.NETWORK_BANDWIDTH_STATS, bundle);
                    // Runs after every matching report, so a single poll can check several times;
                    // the 30 s spacing limits the toasts.
                    estimateLowNetworkCondition();
                }
            }
        }, null);
        if (!success) {
            Log.e(TAG, "getStats() returns false!");
        }
    }

    /**
     * Posts a low-bandwidth toast, whose action raises NETWORK_LOW_BANDWIDTH_DETECTED, only when
     * all hold: first notice since the last server connection request or more than 30 s since the
     * previous one, no toggle pending and low-consumption mode off, app in foreground or sharing
     * its own app, ICE CONNECTED or COMPLETED, both windows full at 7 samples, and either average
     * below 100000 bps.
     */
    private void estimateLowNetworkCondition() {

        final Date now = new Date();
        long elapsedSeconds = 0;
        if (mLastLowBandwidthNotificationSentTime != null)
            elapsedSeconds = (now.getTime() - mLastLowBandwidthNotificationSentTime.getTime()) / 1000;

        ANWDebug.log(TAG, "elapsedSeconds=" + elapsedSeconds + ", " +
                "mIceConnectionState=" + mIceConnectionState + ", " +
                "mAvailableReceiveBandwidthHistory=" + mAvailableReceiveBandwidthHistory.size() + ", " +
                "mAvailableSendBandwidthHistory=" + mAvailableSendBandwidthHistory.size() + ", " +
                "mAverageReceiveBandwidth" + mAverageReceiveBandwidth + ", " +
                "mAverageSendBandwidth" + mAverageSendBandwidth);

        // With no previous notice elapsedSeconds stays 0, so the first clause passes; after a
        // notice it must exceed 30. Example: a notice 25 s ago blocks, one 31 s ago allows.
        if ((mLastLowBandwidthNotificationSentTime == null && elapsedSeconds == 0 || elapsedSeconds > 30) &&
                !mIsWaitingLowConsumptionMode &&
                !isLowConsumptionMode() &&
                (!VisionBackgroundController.getInstance().isInBackground() || (VisionAppShareController.getInstance().isRunning() && VisionAppShareController.getInstance().isMyAppShare())) &&
                (mIceConnectionState == PeerConnection.IceConnectionState.CONNECTED || mIceConnectionState == PeerConnection.IceConnectionState.COMPLETED) &&
                mAvailableReceiveBandwidthHistory.size() == 7 &&
                mAvailableSendBandwidthHistory.size() == 7 &&
                (mAverageReceiveBandwidth < 100000 || mAverageSendBandwidth < 100000)) {
            mLastLowBandwidthNotificationSentTime = now;
            VisionToastController.getInstance().postMessage(new VisionToastMessage(VisionToastMessage.VisionToastMessageType.TM_LOW_BANDWIDTH,
                    MainServiceController.getInstance().getServiceInstance().getString(R.string.vision_low_bandwidth_notification_title),
                    MainServiceController.getInstance().getServiceInstance().getString(R.string.vision_low_bandwidth_notification_content),
                    () -> MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.NETWORK_LOW_BANDWIDTH_DETECTED, new Bundle())));
        }
    }

    /**
     * Linear scan of the report's values by name.
     */
    private boolean statReportHasValue(StatsReport report, String key) {
        StatsReport.Value[] values = report.values;
        int count = values.length;
        for (int i = 0; i < count; ++i) {
            StatsReport.Value statsValue = values[i];
            if (statsValue.name.equals(key))
                return true;
        }
        return false;
    }

    /**
     * Returns the first value with that name, or null when absent; several callers pass the result
     * straight to Integer.parseInt.
     */
    private String statReportGetValue(StatsReport report, String key) {
        StatsReport.Value[] values = report.values;
        int count = values.length;
        for (int i = 0; i < count; ++i) {
            StatsReport.Value statsValue = values[i];
            if (statsValue.name.equals(key))
                return statsValue.value;
        }
        return null;
    }

    /**
     * Pauses only video that is on and remembers that the sensor did it.
     */
    @Override
    public void onSensorsProximityLockScreenPreCall(MainService service, Bundle bundle) {
        if (isVideoEnabled()) {
            mVideoPausedByProximitySensor = true;
            pauseVideo();
        }
    }

    /**
     * Resumes only video this sensor paused, leaving user or background pauses alone.
     */
    @Override
    public void onSensorsProximityUnlockScreenPreCall(MainService service, Bundle bundle) {
        if (mVideoPausedByProximitySensor) {
            resumeVideo();
            mVideoPausedByProximitySensor = false;
        }
    }

    @Override
    public void onConnectionStateOnLostConnection(Bundle bundle) {

    }

    @Override
    public void onConnectionStateOnLostConnectionPreCall(MainService service, Bundle bundle) {

    }

    @Override
    public void onConnectionStateOnResumedConnection(Bundle bundle) {

    }

    @Override
    public void onConnectionStateOnResumedConnectionPreCall(MainService service, Bundle bundle) {

    }

    @Override
    public void onConnectionStateOnConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionStateOnConnectedPreCall(MainService service, Bundle bundle) {

    }

    @Override
    public void onConnectionStateDisconnectedOnBegin(Bundle bundle) {
    }

    @Override
    public void onConnectionStateDisconnectedOnBeginPreCall(MainService service, Bundle bundle) {
    }

    /**
     * When a disconnect finishes the controller unregisters; the next getInstance with a
     * qualifying conference registers it again.
     */
    @Override
    public void onConnectionStateDisconnectedOnEndPreCall(MainService service, Bundle bundle) {
        removeServiceListener();
    }

    @Override
    public void onConnectionStateDisconnectedOnEnd(Bundle bundle) {
    }

    @Override
    public void onSensorsAccelerometer(Bundle bundle) {

    }

    @Override
    public void onSensorsAccelerometerPreCall(MainService service, Bundle bundle) {

    }

    @Override
    public void onSensorsProximityLockScreen(Bundle bundle) {

    }

    @Override
    public void onSensorsProximityUnlockScreen(Bundle bundle) {

    }

    @Override
    public void onServerCommandActionOnSuccess(Bundle bundle) {

    }

    @Override
    public void onServerCommandActionOnSuccessPreCall(MainService service, Bundle bundle) {

    }

    @Override
    public void onServerCommandActionOnFailed(Bundle bundle) {

    }

    /**
     * Reads the action code from the bundle's actionCode entry; only a failed join is handled,
     * raising WEBRTC_CONNECTION_FAILED.
     */
    @Override
    public void onServerCommandActionOnFailedPreCall(MainService service, Bundle bundle) {
        VisionServerCommandsController.ActionCode actionCode = VisionServerCommandsController.ActionCode.getActionCodeFromValue((Integer) bundle.get("actionCode"));

        switch (actionCode) {
            case ACTION_JOINCONFERENCEWITHWEBBROWSER:
                synchronized (mInitializationToken) {
                    // Only a failed join undoes the count made in sendConnectionToLanrotorServer.
                    mConnectionInProgress--;
                }
                ANWDebug.log(TAG, "Action code ACTION_JOINCONFERENCEWITHWEBBROWSER on failed");
                raiseEvent(VisionMainServiceCallback.WEBRTC_CONNECTION_FAILED);
                break;
            default:
                break;
        }
    }

    /**
     * Display name sent in the token request; the same fixed text for every user.
     */
    private String getNameForConnectionToPexip() {
        // TODO: Manage name
        return "Test Acme" + 1;
    }

    /**
     * Allows us to use this controller as a parameter of BroadcastEvents
     *
     * @param event our custom event
     */
    @Subscribe
    public void onEventReceived(MainServiceController.CustomEvent event) {
        // Network recovery requests a reconnect and re-initializes after a loss; going to
        // background pauses video, and coming back resumes it only when the pause was not forced.
        switch (event.getType()) {
            case NETWORK_AVAILABLE:

            try {
                ANWDebug.log(TAG, "networkAvailable called");

                // No connection or a DISCONNECTED ICE state sets mNeedToReconnect, which makes the
                // next disposal rebuild even without a recorded loss.
                if (mConnection == null || mConnection != null && mConnection.iceConnectionState() == PeerConnection.IceConnectionState.DISCONNECTED)
                    mNeedToReconnect = true;

                VisionUser myVisionUser = VisionConferenceController.getInstance().getMyWebUser();
                if (myVisionUser == null)
                    ANWDebug.log(TAG, "getMyWebUser is null !");
                // initializePeerConnection's own guard still rejects this while a connection
                // object exists.
                if (mConnectionLost && myVisionUser != null && !myVisionUser.isInLobby()) {
                    ANWDebug.log(TAG, "initPeerConnection called");
                    initializePeerConnection();
                }
            } catch (Exception ex) {
                ANWDebug.log(TAG, ex);
            }
            break;
            case BACKGROUND_MANAGER_ON_BACKGROUND:
                // With hard privacy mode active nothing changes here, leaving video as privacy
                // mode set it.
                if (!VisionConferenceController.getInstance().hardPrivacyModeIsActive()) {
                    if (isVideoEnabled()) { //Do not pause video if Video PRIVACY mode is forced --> Video is alerady paused
                        pauseVideo();
                    } else {
                        // Video already off when backgrounded is marked forced, so the foreground
                        // event leaves it off.
                        mForceVideoToPause = true;
                    }
                }
                break;
            case BACKGROUND_MANAGER_ON_FOREGROUND:
                // The forced flag is consumed on every foreground event, whether or not video was
                // resumed.
                if (!isVideoEnabled() && !mForceVideoToPause && !VisionConferenceController.getInstance().hardPrivacyModeIsActive())
                    resumeVideo();
                mForceVideoToPause = false;
                break;
            default:
                break;
        }
    }

    /**
     * Capture width, height and frame rate passed to startCapture.
     */
    private class VideoFormat {
        VideoFormat(int width, int height, int fps) {
            this.width = width;
            this.height = height;
            this.framerate = fps;
        }

        int width;
        int height;
        int framerate;
    }

    /**
     * Selects the fixed pin, alias and base URL returned by the three getters for the direct
     * handshake.
     */
    enum ePexipConference {
        useLanrotorConference51,
        usePexipDemoConference
    }

    /**
     * Class that's used as a proxy for a VideoSink. It allows the target VideoSink to be
     * set and unset during runtime, by first setting the target to null. Thread-safe.
     */
    public static class ProxyVideoSink implements VideoSink {
        private VideoSink Target;

        /**
         * onFrame and setTarget share the instance lock, so a target swap never happens in the
         * middle of delivering a frame; frames arriving while the target is null are dropped.
         */
        @Override
        synchronized public void onFrame(VideoFrame frame) {
            if (Target == null) {
                return;
            }
            Target.onFrame(frame);
        }

        synchronized public void setTarget(VideoSink target) {
            this.Target = target;
        }

    }

}
