/* Stand-in for the native WebRTC engine's peer connection (not available; no media leaves the device). It writes an SDP
 * offer with one m= section per media kind that its local tracks send or its constraints ask to receive, takes a remote
 * answer after checking its state and form, reports signalling, ICE gathering and ICE connection states to its observer
 * on its own signalling thread (gathering ends a while after the local description is set, as an engine that asks its
 * STUN server does; its network monitor, each second, reports the connection DISCONNECTED while the phone has no
 * network and CONNECTED again when it is back), plays the remote video that the answer sends as frames of a plain
 * colour, and gives stats counted from the frames its video tracks carried. */
package org.webrtc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Imitates the library's peer connection for the offering side only. Every callback runs on one
 * signalling thread through post, which drops tasks once close has set closed. A call goes
 * createOffer, then setLocalDescription, then setRemoteDescription with an answer whose m=
 * sections match the offer in count and order.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    /**
     * The library's enum also has HAVE_LOCAL_PRANSWER and HAVE_REMOTE_OFFER; this stub lacks them
     * because it never takes a remote offer.
     */
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    /**
     * These four enums hold one constant each, whereas the library's also list others, such as
     * ENABLED, MAXBUNDLE, NEGOTIATE and RSA.
     */
    public enum TcpCandidatePolicy { DISABLED }

    public enum BundlePolicy { BALANCED }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum KeyType { ECDSA }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        /**
         * This stub never calls onIceConnectionReceivingChange, onIceCandidatesRemoved or
         * onDataChannel, which the library can report.
         */
        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
        final String uri;

        public IceServer(String uri) {
            this.uri = uri;
        }
    }

    public static class RTCConfiguration {
        /**
         * The stub never contacts these servers, unlike the library, which asks STUN and TURN
         * servers for candidates. Gathering waits a fixed GATHERING_MILLIS and yields only
         * loopback host candidates.
         */
        final List<IceServer> iceServers;
        /**
         * The stub ignores tcpCandidatePolicy, bundlePolicy and keyType; only rtcpMuxPolicy
         * changes its behaviour.
         */
        public TcpCandidatePolicy tcpCandidatePolicy;
        public BundlePolicy bundlePolicy;
        /** REQUIRE: a remote answer whose m= section lacks a=rtcp-mux is refused. */
        public RtcpMuxPolicy rtcpMuxPolicy;
        public KeyType keyType;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final String CRLF = "\r\n";
    private static final int REMOTE_VIDEO_COLOR = 0xFF808080;
    /** How long gathering takes: the host candidates, and the answer of the STUN server. */
    private static final long GATHERING_MILLIS = 500;
    private static final ScheduledExecutorService NETWORK_THREAD = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "network_thread");
        thread.setDaemon(true);
        return thread;
    });

    private final RTCConfiguration config;
    private final Observer observer;
    private final List<MediaStream> localStreams = new CopyOnWriteArrayList<>();
    private volatile Thread signalingThread;
    private final ExecutorService signalingExecutor = Executors.newSingleThreadExecutor(r -> {
        signalingThread = new Thread(r, "signaling_thread");
        signalingThread.setDaemon(true);
        return signalingThread;
    });
    private final Random random = new Random();
    private final long sessionId = random.nextLong() & Long.MAX_VALUE;
    private final String cname = randomText(16);
    /**
     * Holds 32 random bytes, whereas the library's fingerprint is the SHA-256 digest of its DTLS
     * certificate.
     */
    private final String fingerprint;
    private int sdpVersion = 1;
    private String iceUfrag;
    private String icePwd;
    private volatile boolean closed;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private volatile SessionDescription localDescription;
    private SessionDescription remoteDescription;
    // Set once the answer is taken (signalling thread), read by getStats.
    private volatile VideoTrack sentVideo;
    private volatile VideoTrack receivedVideo;
    private volatile String videoCodec = "";
    private volatile int videoBandwidthKbps;
    private long sentFramesAtStart;
    private long sentBytesAtStart;
    private PlainColorCapturer remoteVideoFeed;
    private final Context context;
    private final ScheduledFuture<?> networkMonitor;

    PeerConnection(Context context, RTCConfiguration config, Observer observer) {
        this.context = context;
        this.config = config;
        this.observer = observer;
        networkMonitor = NETWORK_THREAD.scheduleWithFixedDelay(() -> post(this::checkNetwork), 1, 1, TimeUnit.SECONDS);
        StringBuilder print = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            print.append(i == 0 ? "" : ":").append(String.format("%02X", random.nextInt(256)));
        }
        fingerprint = print.toString();
    }

    public boolean addStream(MediaStream stream) {
        localStreams.add(stream);
        post(observer::onRenegotiationNeeded);
        return true;
    }

    public void removeStream(MediaStream stream) {
        if (localStreams.remove(stream)) {
            post(observer::onRenegotiationNeeded);
        }
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    /**
     * Offers audio, then video: a kind is offered when a local stream has a track of it (sent) or when the constraint
     * OfferToReceiveAudio/OfferToReceiveVideo asks for it (received); the constraint defaults to "has a local track".
     * IceRestart "true" makes new ICE credentials.
     */
    public void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        if (iceUfrag == null || "true".equals(constraints.get("IceRestart"))) {
            iceUfrag = randomText(4);
            icePwd = randomText(24);
        }
        StringBuilder sdp = new StringBuilder("v=0" + CRLF + "o=- " + sessionId + " " + sdpVersion++ + " IN IP4 127.0.0.1" + CRLF
                + "s=-" + CRLF + "t=0 0" + CRLF);
        for (String kind : new String[] {"audio", "video"}) {
            MediaStream stream = localStreamWith(kind);
            MediaStreamTrack track = stream == null ? null : kind.equals("audio") ? stream.audioTracks.get(0) : stream.videoTracks.get(0);
            String wanted = constraints.get(kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
            boolean receive = wanted != null ? Boolean.parseBoolean(wanted) : track != null;
            if (track == null && !receive) {
                continue;
            }
            String payload = kind.equals("audio") ? "111" : "96";
            sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(payload).append(CRLF)
                    .append("c=IN IP4 0.0.0.0").append(CRLF)
                    .append("a=rtcp:9 IN IP4 0.0.0.0").append(CRLF)
                    .append("a=ice-ufrag:").append(iceUfrag).append(CRLF)
                    .append("a=ice-pwd:").append(icePwd).append(CRLF)
                    .append("a=fingerprint:sha-256 ").append(fingerprint).append(CRLF)
                    .append("a=setup:actpass").append(CRLF)
                    .append("a=mid:").append(kind).append(CRLF)
                    .append(track == null ? "a=recvonly" : receive ? "a=sendrecv" : "a=sendonly").append(CRLF)
                    .append("a=rtcp-mux").append(CRLF)
                    .append("a=rtpmap:").append(payload).append(kind.equals("audio") ? " opus/48000/2" : " VP8/90000").append(CRLF);
            if (kind.equals("video")) {
                sdp.append("a=rtcp-fb:96 nack").append(CRLF).append("a=rtcp-fb:96 nack pli").append(CRLF);
            }
            if (track != null) {
                long ssrc = track.id.hashCode() & 0x7FFFFFFFL;
                sdp.append("a=ssrc:").append(ssrc).append(" cname:").append(cname).append(CRLF)
                        .append("a=ssrc:").append(ssrc).append(" msid:").append(stream.id).append(' ').append(track.id).append(CRLF);
            }
        }
        final SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, sdp.toString());
        post(() -> sdpObserver.onCreateSuccess(offer));
    }

    /** This engine only offers, so there is never a remote offer to answer. */
    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        // This always fails in the stub, whereas the library makes an answer once a remote offer
        // has been set.
        post(() -> sdpObserver.onCreateFailure("CreateAnswer needs a remote offer; signalling state is " + signalingState));
    }

    /** Takes a local offer, then gathers one host candidate per m= section on the network thread and completes gathering. */
    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(() -> {
            if (sdp.type != SessionDescription.Type.OFFER
                    || signalingState != SignalingState.STABLE && signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                sdpObserver.onSetFailure("Called in wrong state: " + signalingState + " for a local " + sdp.type);
                return;
            }
            localDescription = sdp;
            setSignalingState(SignalingState.HAVE_LOCAL_OFFER);
            sdpObserver.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            NETWORK_THREAD.schedule(() -> post(this::gatherCandidates), GATHERING_MILLIS, TimeUnit.MILLISECONDS);
        });
    }

    /** Takes an answer (or provisional answer) to the local offer; an answer starts the media and connects ICE. */
    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(() -> {
            // The stub refuses any remote offer, whereas the library accepts one in STABLE state
            // and moves to HAVE_REMOTE_OFFER.
            String error = sdp.type == SessionDescription.Type.OFFER ? "This engine takes no remote offer"
                    : signalingState != SignalingState.HAVE_LOCAL_OFFER && signalingState != SignalingState.HAVE_REMOTE_PRANSWER
                    ? "Called in wrong state: " + signalingState + " for a remote " + sdp.type
                    : checkAnswer(sdp.description);
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            remoteDescription = sdp;
            boolean provisional = sdp.type == SessionDescription.Type.PRANSWER;
            setSignalingState(provisional ? SignalingState.HAVE_REMOTE_PRANSWER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            if (!provisional) {
                startMedia();
            }
        });
    }

    /** Stats of the video sent and received and of the video bandwidth the answer allows; track null means all. */
    public boolean getStats(final StatsObserver statsObserver, final MediaStreamTrack track) {
        if (closed) {
            return false;
        }
        post(() -> {
            List<StatsReport> reports = new ArrayList<>();
            VideoTrack sent = sentVideo;
            VideoTrack received = receivedVideo;
            if (sent != null && (track == null || track == sent)) {
                // The stub counts one packet per frame sent and always reports packetsLost as 0,
                // whereas the library counts real RTP packets and losses.
                reports.add(new StatsReport("ssrc", value("mediaType", "video"), value("googCodecName", videoCodec),
                        value("bytesSent", sent.bytes - sentBytesAtStart), value("packetsSent", sent.frames - sentFramesAtStart),
                        value("packetsLost", 0)));
            }
            if (received != null && (track == null || track == received)) {
                // In the stub, the delay and decode times are always 0.
                reports.add(new StatsReport("ssrc", value("mediaType", "video"), value("googCodecName", videoCodec),
                        value("bytesReceived", received.bytes), value("packetsReceived", received.frames), value("packetsLost", 0),
                        value("googCurrentDelayMs", 0), value("googDecodeMs", 0)));
            }
            if (videoBandwidthKbps > 0 && track == null) {
                // The stub takes this figure from the answer's b=AS line, times 1000, whereas the
                // library estimates bandwidth from traffic.
                reports.add(new StatsReport("VideoBwe", value("googAvailableSendBandwidth", videoBandwidthKbps * 1000),
                        value("googAvailableReceiveBandwidth", videoBandwidthKbps * 1000)));
            }
            statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        });
        return true;
    }

    /** Stops the remote media and reports the CLOSED states before returning; nothing is reported after. */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        networkMonitor.cancel(false);
        try {
            signalingExecutor.execute(() -> {
                stopRemoteVideo();
                setIceConnectionState(IceConnectionState.CLOSED);
                setSignalingState(SignalingState.CLOSED);
            });
        } catch (RejectedExecutionException e) {
            return;
        }
        signalingExecutor.shutdown();
        if (Thread.currentThread() != signalingThread) {
            try {
                signalingExecutor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Closes the connection if it is open; nothing native is left to free. */
    public void dispose() {
        close();
    }

    private void post(final Runnable task) {
        try {
            signalingExecutor.execute(() -> {
                if (!closed) {
                    task.run();
                }
            });
        } catch (RejectedExecutionException e) {
            // closed
        }
    }

    /** The engine's network monitor, each second: the phone's network gone, the connection is lost; back, it connects again. */
    private void checkNetwork() {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean up = network != null && network.isConnected();
        if (!up && iceConnectionState == IceConnectionState.CONNECTED) {
            setIceConnectionState(IceConnectionState.DISCONNECTED);
        } else if (up && iceConnectionState == IceConnectionState.DISCONNECTED) {
            setIceConnectionState(IceConnectionState.CONNECTED);
        }
    }

    private void setSignalingState(SignalingState state) {
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private void setIceConnectionState(IceConnectionState state) {
        iceConnectionState = state;
        observer.onIceConnectionChange(state);
    }

    private MediaStream localStreamWith(String kind) {
        for (MediaStream stream : localStreams) {
            if (!(kind.equals("audio") ? stream.audioTracks : stream.videoTracks).isEmpty()) {
                return stream;
            }
        }
        return null;
    }

    private void gatherCandidates() {
        StringBuilder sdp = new StringBuilder();
        List<String> candidates = new ArrayList<>();
        int sections = 0;
        for (String line : localDescription.description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                flushCandidates(sdp, candidates);
                int port = 49152 + random.nextInt(16383);
                // Each m= section gets one loopback candidate on a random port from 49152 to
                // 65534, whereas the library gathers one per network interface and per server
                // reply.
                candidates.add("candidate:" + ++sections + " 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0");
                line = line.replaceFirst("^(m=\\S+) 9 ", "$1 " + port + " ");
            } else if (line.equals("c=IN IP4 0.0.0.0")) {
                line = "c=IN IP4 127.0.0.1";
            }
            sdp.append(line).append(CRLF);
        }
        flushCandidates(sdp, candidates);
        localDescription = new SessionDescription(localDescription.type, sdp.toString());
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private void flushCandidates(StringBuilder sdp, List<String> candidates) {
        for (String candidate : candidates) {
            sdp.append("a=").append(candidate).append(CRLF);
            observer.onIceCandidate(new IceCandidate(candidate));
        }
        candidates.clear();
    }

    /** Null when the answer fits the local offer, else why not. */
    private String checkAnswer(String sdp) {
        if (sdp == null || !sdp.startsWith("v=0")) {
            return "Failed to parse SessionDescription: no v=0 line";
        }
        List<List<String>> answer = sections(sdp);
        List<List<String>> offer = sections(localDescription.description);
        if (answer.size() != offer.size()) {
            return "The answer has " + (answer.size() - 1) + " m= sections, the offer " + (offer.size() - 1);
        }
        for (int i = 1; i < answer.size(); i++) {
            List<String> section = answer.get(i);
            String kind = field(section.get(0), 0).substring(2);
            if (!kind.equals(field(offer.get(i).get(0), 0).substring(2))) {
                return "The order of m= sections in the answer does not match the offer";
            }
            if (field(section.get(0), 1).equals("0")) {
                continue;
            }
            if (config.rtcpMuxPolicy == RtcpMuxPolicy.REQUIRE && attribute(section, "a=rtcp-mux") == null) {
                return "rtcp-mux is required but the answer's " + kind + " section has no a=rtcp-mux";
            }
            for (String needed : new String[] {"a=ice-ufrag:", "a=ice-pwd:", "a=fingerprint:"}) {
                if (attribute(section, needed) == null && attribute(answer.get(0), needed) == null) {
                    return "The answer's " + kind + " section has no " + needed;
                }
            }
        }
        return null;
    }

    /** Announces the tracks that the answer sends, connects ICE, then plays the remote video. */
    private void startMedia() {
        List<List<String>> answer = sections(remoteDescription.description);
        MediaStream remote = null;
        for (List<String> section : answer.subList(1, answer.size())) {
            String kind = field(section.get(0), 0).substring(2);
            if (field(section.get(0), 1).equals("0")) {
                continue;
            }
            String direction = "sendrecv";
            for (String dir : new String[] {"sendrecv", "sendonly", "recvonly", "inactive"}) {
                if (attribute(section, "a=" + dir) != null) {
                    direction = dir;
                }
            }
            String[] msid = msid(section);
            if (kind.equals("video")) {
                String payload = field(section.get(0), 3);
                String rtpmap = attribute(section, "a=rtpmap:" + payload + " ");
                videoCodec = rtpmap == null ? "" : rtpmap.substring(rtpmap.indexOf(' ') + 1).split("/")[0];
                String bandwidth = attribute(section, "b=AS:");
                try {
                    videoBandwidthKbps = bandwidth == null ? 0 : Integer.parseInt(bandwidth.substring(5).trim());
                } catch (NumberFormatException e) {
                    videoBandwidthKbps = 0;
                }
                MediaStream local = localStreamWith("video");
                if (local != null && (direction.equals("sendrecv") || direction.equals("recvonly"))) {
                    VideoTrack track = local.videoTracks.get(0);
                    sentFramesAtStart = track.frames;
                    sentBytesAtStart = track.bytes;
                    sentVideo = track;
                }
            }
            if (direction.equals("sendrecv") || direction.equals("sendonly")) {
                if (remote == null) {
                    remote = new MediaStream(msid[0]);
                }
                if (kind.equals("audio")) {
                    remote.addTrack(new AudioTrack(msid[1]));
                } else if (kind.equals("video")) {
                    VideoSource source = new VideoSource();
                    remote.addTrack(new VideoTrack(msid[1], source));
                    remoteVideoFeed = new PlainColorCapturer(false, REMOTE_VIDEO_COLOR);
                    remoteVideoFeed.initialize(SurfaceTextureHelper.create("RemoteVideo", null), null, source.getCapturerObserver());
                }
            }
        }
        if (remote != null) {
            observer.onAddStream(remote);
            for (MediaStreamTrack track : remote.audioTracks) {
                observer.onAddTrack(new RtpReceiver(track), new MediaStream[] {remote});
            }
            for (MediaStreamTrack track : remote.videoTracks) {
                observer.onAddTrack(new RtpReceiver(track), new MediaStream[] {remote});
            }
        }
        // The stub reports CHECKING and then CONNECTED at once, with no connectivity checks, so
        // FAILED and COMPLETED never occur here.
        setIceConnectionState(IceConnectionState.CHECKING);
        setIceConnectionState(IceConnectionState.CONNECTED);
        if (remoteVideoFeed != null && !closed) {
            receivedVideo = remote.videoTracks.get(0);
            // Remote video is always grey 640x480 frames at 15 fps, whatever the answer
            // negotiates.
            remoteVideoFeed.startCapture(640, 480, 15);
        }
    }

    private void stopRemoteVideo() {
        if (remoteVideoFeed != null) {
            remoteVideoFeed.dispose();
            remoteVideoFeed = null;
        }
    }

    /** The session part, then each m= section, as lists of lines. */
    private static List<List<String>> sections(String sdp) {
        List<List<String>> sections = new ArrayList<>();
        sections.add(new ArrayList<String>());
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                sections.add(new ArrayList<String>());
            }
            sections.get(sections.size() - 1).add(line);
        }
        return sections;
    }

    private static String attribute(List<String> section, String prefix) {
        for (String line : section) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }

    private static String field(String line, int index) {
        String[] fields = line.split(" ");
        return index < fields.length ? fields[index] : "";
    }

    /** Stream and track ids of a remote section (a=msid or a=ssrc msid), "default" when it names none. */
    private static String[] msid(List<String> section) {
        String kind = field(section.get(0), 0).substring(2);
        for (String line : section) {
            int at = line.startsWith("a=msid:") ? 7 : line.startsWith("a=ssrc:") && line.contains(" msid:") ? line.indexOf(" msid:") + 6 : -1;
            String[] ids = at < 0 ? new String[0] : line.substring(at).split(" ");
            if (ids.length == 2) {
                return ids;
            }
        }
        return new String[] {"default", "default" + kind.charAt(0) + "0"};
    }

    private static StatsReport.Value value(String name, Object value) {
        return new StatsReport.Value(name, String.valueOf(value));
    }

    private String randomText(int length) {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(letters.charAt(random.nextInt(letters.length())));
        }
        return text.toString();
    }
}
