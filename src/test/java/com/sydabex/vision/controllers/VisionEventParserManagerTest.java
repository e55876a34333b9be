/*
 * Feeds raw server text to VisionEventParserManager and checks what it changes in the conference
 * model, the service listeners and WebRTCController. The first test sets a server URL, starts the
 * main service, creates the conference and registers a proxy listener. That listener records each
 * callback as a string in calls. The test then enqueues chunks of commands and polls with waitFor
 * until the expected callbacks appear. The second test logs in through VisionCall and checks the
 * order of two recorded callbacks. waitFor idles the main looper between checks, so callbacks
 * posted there run while the test waits.
 */
package com.sydabex.vision.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.sydabex.common.controllers.SettingsController;
import com.sydabex.vision.VisionCall;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceCommands;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.eventListeners.IConferenceListener;
import com.sydabex.vision.service.eventListeners.IUserListener;
import com.sydabex.vision.service.eventListeners.IWebRtcListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The lines of the server's long poll, queued as VisionStreamingController queues them, reach the
 * conference model, the service listeners and the WebRTC peer connection.
 */
@RunWith(RobolectricTestRunner.class)
public class VisionEventParserManagerTest {

    /** "method:key=value" of each service callback a listener received, PreCall ones included. */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @Test
    public void pulledCommandsReachTheConferenceItsListenersAndThePeerConnection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsController.getInstance().settings.urlServer = "conference.invalid";
        MainServiceController controller = MainServiceController.getInstance();
        controller.initController(app, null);
        // initController does not hand back a running service at once, so getServiceInstance is
        // read only after isServiceRunning turns true.
        waitFor(controller::isServiceRunning);
        MainService service = controller.getServiceInstance();
        VisionConferenceController.getInstance().createConference(service, true, null);
        // The listener is registered before any chunk is enqueued, so no callback caused by the
        // chunks below is missed.
        controller.addServiceListener(listener());

        VisionEventParserManager parser = VisionEventParserManager.getInstance();
        // The title and header arguments escape their inner quotes with backslashes; the
        // assertions below expect them taken off, so Team \'A\' room reads Team 'A' room.
        parser.enqueueData("parent.shortRefs(this);/***/p.peek.nextscriptset=1;sT('Weekly review');hL('Team \\'A\\' room');"
                + "iUW('1001','Ann',1,true,'2024-01-02-10-11-12','');"
                + "iUA('3001','Bob',1,'+33123456789',1,'2024-01-02-10-11-12','',true,false,false,false,false);");
        // A null chunk sits between the two batches; the later assertions on the second batch
        // expect processing to carry on past it.
        parser.enqueueData(null);
        parser.enqueueData("aU('MUTE');lpm(false);zz('x;y');aR(4,1,0);sPC(1, '123456#');");
        // The wait is for the callback of the batch's last command, so the checks after it assume
        // the commands before it were handled in the order they were written.
        waitFor(() -> calls.contains("onPairingCodeUpdatedPreCall:pairingCode=123456#"));

        VisionConference conference = VisionConferenceController.getInstance().getConference();
        assertEquals("Weekly review", conference.getMeetingTitle());
        assertEquals("Team 'A' room", conference.getMeetingHeaderLine());
        // The first user enqueued is expected to become the local user, whose id getMyWebUserId
        // then returns.
        VisionUser me = conference.getUserById("1001");
        assertTrue(me.isMe());
        assertEquals("Ann", me.getUserName());
        assertEquals("1001", conference.getMyWebUserId());
        VisionUser phone = conference.getUserById("3001");
        assertEquals("Bob", phone.getUserName());
        assertEquals("+33123456789", phone.getPhone());
        // The second user's own id is expected back as its audio user id, and it is expected muted
        // once both batches have run.
        assertEquals("3001", phone.getAudioUserID());
        assertTrue(phone.isMuted());
        assertTrue(conference.isMuteState());
        assertFalse(conference.isLockState());
        assertTrue(conference.isRecordingState());
        assertEquals("123456#", conference.getPairingCode());
        assertTrue(calls.contains("onParticipantAddedPreCall:userId=1001"));
        assertTrue(calls.contains("onParticipantAddedPreCall:userId=3001"));
        assertTrue(calls.contains("onConferenceMuteUpdatedPreCall:value=true"));
        assertTrue(calls.contains("onConferenceLockUpdatedPreCall:value=false"));
        // the unknown command, up to the ';' inside its argument and then to the next one, is
        // skipped and the recording state after it still applies
        assertTrue(calls.contains("onConferenceRecordingUpdatedPreCall:value=true"));
        // Runs what is posted to the main looper, where the plain onConferenceMuteUpdated callback
        // (without PreCall) is expected to be recorded.
        ShadowLooper.idleMainLooper();
        assertTrue(calls.contains("onConferenceMuteUpdated:value=true"));

        // the SDP answer of sPS, unescaped, is taken by the peer connection, which connects
        // (queued as initializePeerConnection queues it once the server is reachable)
        WebRTCController webRtc = WebRTCController.getInstance();
        // The WebRTC setup is started only now, after the conference state is checked; ICE
        // gathering must complete before the local offer is read.
        controller.execute(MainServiceCommands.WEBRTC_INITIALIZATION);
        waitFor(webRtc::isIceGatheringCompleted);
        // The local offer becomes the answer by turning actpass into active, so the peer
        // connection takes its own description back as the remote one.
        String answer = webRtc.getLocalSdpGenerated().replace("a=setup:actpass", "a=setup:active");
        // The connection is not up before the answer is enqueued, so the later isConnected check
        // shows the answer caused it.
        assertFalse(webRtc.isConnected());
        // Each CRLF of the answer is written as the four characters \r\n inside the quoted
        // argument; the parser must turn them back into real line breaks.
        parser.enqueueData("sPS('p-1', 'c-1', '', '" + answer.replace("\r\n", "\\r\\n") + "');sT('Connected');");
        waitFor(() -> calls.contains("onWebRtcConnectedPreCall"));
        assertTrue(webRtc.isConnected());
        // The command after sPS in the same chunk must still be handled; its new title is polled
        // for.
        waitFor(() -> "Connected".equals(conference.getMeetingTitle()));
    }

    /** The lobby holds my user to the conference's lock as soon as my user comes: the lock state comes before it. */
    @Test
    public void aModeratorsLobbyKnowsTheLockStateWhenHerUserComes() throws Exception {
        // Registered before login, so callbacks produced while logging in are recorded in calls.
        MainServiceController.getInstance().addServiceListener(listener());
        VisionCall.login(RuntimeEnvironment.getApplication(), "Lea", "2002001", "5555", true);
        String me = VisionConferenceController.getInstance().getConference().getMyWebUserId();
        waitFor(() -> calls.contains("onUserUpdatedPreCall:userId=" + me));
        int lock = calls.indexOf("onConferenceLockUpdatedPreCall:value=false");
        // indexOf returns the first match or -1; the lock callback must exist and come before the
        // first user-updated callback of the local user.
        assertTrue(lock >= 0 && lock < calls.indexOf("onUserUpdatedPreCall:userId=" + me));
        VisionCall.leave();
    }

    /** A listener of the conference, user and WebRTC callbacks that writes them in calls. */
    private IMainServiceListenerBase listener() {
        // One dynamic proxy implements the conference, user and WebRTC listener interfaces
        // together; Object methods are answered by identity so the proxy can be found again in the
        // listener collection.
        return (IMainServiceListenerBase) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{IConferenceListener.class, IUserListener.class, IWebRtcListener.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return "listener";
                    }
                    // The Bundle is taken from the only argument, or from the second one when
                    // there are two.
                    Bundle data = (Bundle) args[args.length == 1 ? 0 : 1];
                    String call = method.getName();
                    // Keys are appended in this fixed order, giving strings such as
                    // onConferenceMuteUpdatedPreCall:value=true; a Bundle without any of them
                    // leaves the method name alone.
                    for (String key : new String[]{"userId", "value", "pairingCode"}) {
                        if (data != null && data.get(key) != null) {
                            call += ":" + key + "=" + data.get(key);
                        }
                    }
                    calls.add(call);
                    return null;
                });
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for up to ten seconds, idling the main looper and sleeping 10 ms between checks so
        // that posted tasks and background threads both advance.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
