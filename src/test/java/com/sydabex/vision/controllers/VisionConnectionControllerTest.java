/*
 * Runs whole conferences on localhost. Each test starts with the moderator Ann logged in through
 * ConnectionController, and waits until the service runs and her own web user is connected and a
 * moderator. Other moderators join through OtherClient, which posts browser-style login and action
 * requests over its own HTTP client. The tests read the app's state from the conference, chat and
 * WebRTC controllers. A proxy listener, added only after the login, records callbacks in calls and
 * added user ids in added. waitFor polls conditions while running the main looper, and the
 * teardown disconnects and waits for the end callback.
 */
package com.sydabex.vision.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.view.View;

import com.sydabex.StandInServer;
import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.FragmentActivityBase;
import com.sydabex.vision.activities.fragments.dialogs.ExitConferenceDialogFragment;
import com.sydabex.vision.models.VisionConference;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.models.chat.VisionChatMessage;
import com.sydabex.vision.models.chat.VisionConversation;
import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.eventListeners.IConferenceListener;
import com.sydabex.vision.service.eventListeners.IConnectionStateListener;
import com.sydabex.vision.service.eventListeners.IPopupListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A vision conference on the stand-in server, wired as DispatcherActivity and the common service
 * wire VisionConnectionController: a moderator logs in with the app, and other people, as their
 * browsers would, join the same conference, talk and act in it.
 */
@RunWith(RobolectricTestRunner.class)
public class VisionConnectionControllerTest {
    private static final String CONFERENCE = "2002002";
    private static final String MODERATOR_PIN = "7777";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The service callbacks received ("method" or "method:messageType"). */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /** The ids of the users added to the conference. */
    private final List<String> added = new CopyOnWriteArrayList<>();

    /** A vision screen that hosts the dialogs. */
    public static class Screen extends FragmentActivityBase {
    }

    @Before
    public void logIn() throws Exception {
        StandInServer.use(app);
        VisionConnectionController connection = VisionConnectionController.getInstance();
        connection.setContext(StandInServer.commonService(app, connection));

        ConnectionController.getInstance().loginAttempt("localhost", "Ann", CONFERENCE, MODERATOR_PIN, true, null, false, false, true);

        // the logged answer leads to a pull that brings my own user, then my moderator role
        waitFor(() -> MainServiceController.getInstance().isServiceRunning()
                && conference() != null && conference().getMyWebUser() != null && conference().isConnected()
                && conference().getMyWebUser().isModerator());
        // Added after the login, so calls and added hold only what happens from here on; users
        // present before this point, such as Ann, are not in added.
        MainServiceController.getInstance().addServiceListener(listener());
    }

    @After
    public void leave() throws Exception {
        // Tests that already ended the connection (kick, exit dialog) skip this. The others
        // disconnect and wait for the end callback, so the next test starts from a closed
        // connection.
        if (VisionConnectionController.getInstance().isConnected()) {
            VisionConnectionController.getInstance().disconnect(false);
            waitFor(() -> calls.contains("onConnectionStateDisconnectedOnEndPreCall"));
        }
    }

    @Test
    public void aLoggedAnswerLeadsToARunningPullWithTheUsersAndAnSdpAnswer() throws Exception {
        new OtherClient("Bob");
        // Bob is found through added, so this also shows that his add event came through.
        waitFor(() -> userNamed("Bob") != null);
        VisionUser me = conference().getMyWebUser();
        assertEquals("Ann", me.getUserName());
        assertTrue(me.isModerator());
        assertTrue(VisionStreamingController.getInstance().isConnected());

        // the offer goes out once gathered, as the lobby sends it; the answer comes back in the pull
        WebRTCController webRtc = WebRTCController.getInstance();
        webRtc.initializePeerConnection();
        waitFor(webRtc::isIceGatheringCompleted);
        webRtc.sendConnection(MainServiceController.getInstance().getServiceInstance(), webRtc.getLocalSdpGenerated());
        waitFor(webRtc::isConnected);
        // Ann's video user is polled separately, since it may appear after isConnected turns true.
        waitFor(() -> conference().getMyVideoUser() != null);
    }

    @Test
    public void aChatMessageOfAnotherClientReachesTheChat() throws Exception {
        new OtherClient("Bob").action(VisionServerCommandsController.ActionCode.ACTION_CHATMESSAGE, "Hello Ann");

        VisionConversation chat = VisionChatController.getInstance(app).getConversation(VisionConversation.DefaultConversation.ID_PUBLIC_CHAT.getId());
        // Index 0 is read as Bob's message, so the conversation is expected to hold nothing before
        // it.
        waitFor(() -> chat.countMessage() > 0 && "Hello Ann".equals(chat.getListMessage().get(0).getMessage()));
        VisionChatMessage message = chat.getListMessage().get(0);
        assertEquals("Bob", message.getFrom());
        assertEquals(VisionChatMessage.MessageOrigin.IN, message.getOrigin());
        assertTrue(chat.getUnreadMessage() > 0);
    }

    @Test
    public void aMuteOfAnotherUserChangesItsState() throws Exception {
        // Bob's browser joins the video; the server gives him a video user
        new OtherClient("Bob").action(VisionServerCommandsController.ActionCode.ACTION_JOINCONFERENCEWITHWEBBROWSER,
                "WEBRTC", "v=0\r\nm=video 9 RTP/SAVPF 96\r\na=setup:actpass\r\n");
        // Three things must all land: Bob's web user, its video user id, and a conference user
        // with that id. The null checks keep the chain from throwing while they arrive.
        waitFor(() -> userNamed("Bob") != null && userNamed("Bob").getVideoUserID() != null
                && conference().getUserById(userNamed("Bob").getVideoUserID()) != null);
        VisionUser bobVideo = conference().getUserById(userNamed("Bob").getVideoUserID());
        assertFalse(bobVideo.isMuted());

        // The toggle targets Bob's web user id, while the state is read from his video user.
        VisionServerCommandsHelper.muteToggle(userNamed("Bob").getUserID(), true);

        // Done means muted and no longer waiting for the mute state.
        waitFor(() -> conference().getUserById(bobVideo.getUserID()).isMuted()
                && !conference().getUserById(bobVideo.getUserID()).isWaitingForMuteState());
    }

    @Test
    public void kickedByTheServerTheClientDisconnects() throws Exception {
        // Carl's disconnect action carries Ann's web user id as its only param.
        new OtherClient("Carl").action(VisionServerCommandsController.ActionCode.ACTION_DISCONNECT, conference().getMyWebUserId());

        waitFor(() -> calls.contains("onConnectionStateDisconnectedOnEndPreCall"));
        // The recorded entry has the form onPopupDisplayGlobalMessagePreCall:<value of
        // MESSAGETYPE_GOT_DISCONNECTED>.
        assertTrue(calls.contains("onPopupDisplayGlobalMessagePreCall:"
                + VisionPopupController.MessageType.MESSAGETYPE_GOT_DISCONNECTED.getValue()));
        assertTrue(VisionConnectionController.getInstance().wasKicked());
        assertFalse(VisionConnectionController.getInstance().isConnected());
    }

    @Test
    public void exitDialogLeavesTheConference() throws Exception {
        // A bare FragmentActivityBase subclass is enough to host the dialog; setup takes it
        // through create, start and resume.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen.showDialogFragment(ExitConferenceDialogFragment.class);
        // Runs the pending fragment transaction, so the dialog's view exists before it is read.
        ShadowLooper.idleMainLooper();
        View view = screen.getDialog(ExitConferenceDialogFragment.class).getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.vision_exit_conference_end).getVisibility());

        view.findViewById(R.id.vision_exit_conference_leave).performClick();

        // the disconnection cycle ends after the event that tells of it
        waitFor(() -> calls.contains("onConnectionStateDisconnectedOnEndPreCall")
                && !VisionConnectionController.getInstance().getDisconnectingIsInProgress());
        // The begin callback is checked only after the end one has arrived, so both are in calls
        // by then.
        assertTrue(calls.contains("onConnectionStateDisconnectedOnBeginPreCall"));
        assertFalse(VisionConnectionController.getInstance().isConnected());
    }

    private static VisionConference conference() {
        return VisionConferenceController.getInstance().getConference();
    }

    /** The web user of that name, among the users added since the login. */
    private VisionUser userNamed(String name) {
        for (String id : added) {
            VisionUser user = conference().getUserById(id);
            // Skips an entry whose id equals its own video user id, so only the web user of that
            // name matches. The first match in order of adding wins, and null means none has
            // arrived yet.
            if (user != null && name.equals(user.getUserName()) && !id.equals(user.getVideoUserID())) {
                return user;
            }
        }
        return null;
    }

    /** Records the connection state and popup callbacks, and the users added. */
    private IMainServiceListenerBase listener() {
        return (IMainServiceListenerBase) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{IConnectionStateListener.class, IPopupListener.class, IConferenceListener.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "equals":
                            // Object methods reach the handler too, so equals, hashCode and
                            // toString are answered first. Without this, hashCode, which has no
                            // arguments, would fail at args.length. Identity equality lets the
                            // service find this listener again.
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return "listener";
                    }
                    // Callbacks with one argument carry the Bundle in it, others in their second
                    // argument. A null Bundle records just the method name.
                    Bundle data = (Bundle) args[args.length == 1 ? 0 : 1];
                    if (method.getName().equals("onParticipantAddedPreCall")) {
                        // The userId of every added participant is recorded, web or video;
                        // userNamed tells them apart later.
                        added.add((String) data.get("userId"));
                    }
                    calls.add(method.getName() + (data != null && data.get("messageType") != null ? ":" + data.get("messageType") : ""));
                    return null;
                });
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for up to 30000 ms, running the main looper between tries so that posted callbacks
        // and UI work proceed. An exception thrown by the condition ends the wait at once.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Another moderator of the conference, as a browser speaks to the server: it logs in and posts actions. */
    private static class OtherClient {
        /**
         * One client is shared by every OtherClient; each one is told apart by its own
         * securityKey.
         */
        private static final OkHttpClient HTTP = new OkHttpClient();
        private final String securityKey;

        OtherClient(String name) throws Exception {
            String reply = post("/anw_join.aspx/LoginModeratorWithMobileAndAppShareVersion", "application/json; charset=utf-8",
                    "{\"webLogin\":\"" + CONFERENCE + "\",\"pinCode\":\"" + MODERATOR_PIN + "\",\"name\":\"" + name + "\"}");
            // The login answer wraps its result in d, and its SecurityKey identifies this client
            // in every action it posts.
            securityKey = new JSONObject(reply).getJSONObject("d").getString("SecurityKey");
        }

        void action(VisionServerCommandsController.ActionCode code, String... params) throws Exception {
            // Builds a form such as action=<code>&securityKey=<key>&param=WEBRTC&param2=<encoded
            // sdp>. The first parameter is named param and later ones param2, param3 and so on,
            // each URL-encoded as UTF-8.
            StringBuilder form = new StringBuilder("action=" + code.getValue() + "&securityKey=" + securityKey);
            for (int i = 0; i < params.length; i++) {
                form.append("&param").append(i == 0 ? "" : String.valueOf(i + 1)).append('=')
                        .append(URLEncoder.encode(params[i], "UTF-8"));
            }
            post("/docShare_Action.aspx", "application/x-www-form-urlencoded", form.toString());
        }

        /** Its own HTTP client, with no cookie jar: the app's cookies stay the app's. */
        private static String post(String path, String type, String body) throws Exception {
            Request request = new Request.Builder().url("https://localhost" + path)
                    .post(RequestBody.create(MediaType.parse(type), body)).build();
            try (Response response = HTTP.newCall(request).execute()) {
                // Any status other than 200 fails the test; try-with-resources closes the response
                // once the body string is read.
                assertEquals(200, response.code());
                return response.body().string();
            }
        }
    }
}
