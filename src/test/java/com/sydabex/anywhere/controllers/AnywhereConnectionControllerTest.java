/*
 * Checks a full conference session between two clients on the StandInServer-backed conference: the
 * app's own session joins as Alice and an OtherClient joins as Bob. Each side's actions are
 * checked by what the other side sees: Alice's side reads the ANWConference singleton through
 * conference() and polls it with waitFor, while Bob's side is checked with waitForPulled on the
 * text his pull receives. @Before always leaves Bob's row visible to Alice before a test starts,
 * and @After tears the two clients down in the order Bob, then Alice.
 */
package com.sydabex.anywhere.controllers;

import android.app.Application;

import com.sydabex.anywhere.AnywhereSession;
import com.sydabex.anywhere.OtherClient;
import com.sydabex.anywhere.Orders;
import com.sydabex.anywhere.models.ANWChat;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWMessage;
import com.sydabex.anywhere.models.ANWThumbnail;
import com.sydabex.anywhere.models.User;
import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.models.RSPConferenceRights;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static com.sydabex.anywhere.AnywhereSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The anywhere conference through the stand-in server: the connection, the pull, and the actions of a moderator. */
@RunWith(RobolectricTestRunner.class)
public class AnywhereConnectionControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AnywhereSession session = new AnywhereSession(app);
    private OtherClient bob;

    @Before
    public void join() throws Exception {
        session.join("Alice", "1001001", "1111", true);
        bob = new OtherClient("Bob", "1001001", "2222", false);
        // Without this wait a test could start before Alice's conference has taken in Bob, and
        // every lookup by bob.id would return null.
        waitFor("Bob's row", () -> conference().getUserById(bob.id) != null);
    }

    @After
    public void leave() throws Exception {
        bob.leave();
        session.leave();
    }

    /**
     * Read from the singleton on each call rather than kept in a field, so the waitFor lambdas
     * always see the conference the controller currently holds.
     */
    private static ANWConference conference() {
        return ANWConferenceController.getInstance().getConference();
    }

    @Test
    public void theConferenceComesThroughThePull() throws Exception {
        assertTrue(RSPConferenceRights.isWebConference);
        assertEquals("Weekly sync", conference().getMeetingTitle());
        assertTrue(conference().userIsModerator());
        // Waits for both the row and the name, because the row can exist before its name has been
        // filled in by the pull.
        waitFor("Bob's row", () -> conference().getUserById(bob.id) != null && "Bob".equals(conference().getUserById(bob.id).getUserName()));
        assertEquals("1", conference().getUserById(bob.id).getUserRole());

        bob.upload("Agenda.txt", "1. budget".getBytes(StandardCharsets.UTF_8));
        // The condition matches any thumbnail whose content id is other than "0". The wait
        // succeeds as soon as such an entry appears after Bob's upload, without checking its name.
        waitFor("the document's thumbnail", () -> {
            for (ANWThumbnail thumbnail : conference().getSlideThumbnailsList()) {
                if (!"0".equals(thumbnail.getContentID())) {
                    return true;
                }
            }
            return false;
        });

        bob.action(ANWServerCommandsController.ActionCode.ACTION_CHATMESSAGE.getValue(), "Hello Alice");
        waitFor("Bob's message", () -> {
            // An empty user id with null ids and all flags false selects the public chat; only its
            // last message is compared, so earlier messages do not matter.
            List<ANWMessage> messages = conference().getChat("", null, null, false, false, false).getMessages();
            return !messages.isEmpty() && "Hello Alice".equals(messages.get(messages.size() - 1).GetText());
        });
        assertFalse(conference().isMuteState());
        assertFalse(conference().isLockState());

        // The login and splash screens end a conference through the common controller.
        String myId = conference().getMyWebUserId();
        ConnectionController.getInstance().disconnect(false, true);
        waitFor("the disconnection", () -> !AnywhereConnectionController.getInstance().isConnected());
        bob.waitForPulled("rU('" + myId + "')");
    }

    @Test
    public void aChatSentReachesAnotherClient() throws Exception {
        ANWController.getInstance().sendAction_sendChatPublic("Hi everyone");
        bob.waitForPulled("'Hi everyone'");

        // The private chat with Bob is fetched or created through the same getChat call that the
        // final assertion repeats, so both calls name the same conversation.
        ANWChat privateChat = conference().getChat(bob.id, bob.id, null, true, false, false);
        ANWController.getInstance().sendAction_sendChatPrivate(privateChat.getUserID(), "Only for you", false, false);
        bob.waitForPulled("'Only for you'");
        // Checks Alice's own copy: the message she sent is also the first message of her local
        // private chat with Bob, not only something Bob pulls.
        assertEquals("Only for you", conference().getChat(bob.id, bob.id, null, true, false, false).getMessages().get(0).GetText());
    }

    @Test
    public void theModeratorsActionsComeBackAsState() throws Exception {
        bob.action(ANWServerCommandsController.ActionCode.ACTION_GETUSERTOKEN.getValue(), "-1");
        // Bob asks for a user token with "-1", and the test waits until Alice's conference reports
        // his row as paired before it starts the mute.
        waitFor("Bob's audio, his VoIP leg", () -> conference().getUserById(bob.id).IsPaired());

        ANWServerCommandsHelper.muteToggle(bob.id, true);
        waitFor("Bob muted", () -> conference().getUserById(bob.id).isMuted());

        ANWServerCommandsHelper.lockToggle(true);
        waitFor("the lock", () -> conference().isLockState());
        ANWServerCommandsHelper.lockToggle(false);
        waitFor("the unlock", () -> !conference().isLockState());

        // Orders listens before the recording request is sent, so a recording-state order that
        // arrives quickly is still caught; stop() ends the listening before the next steps.
        Orders orders = new Orders().listen();
        ANWController.getInstance().sendAction_audioControlsRecordConference(true);
        waitFor("the recording", () -> orders.has("conferenceRecordingStateUpdated(1, 3)"));
        orders.stop();

        ANWServerCommandsHelper.disconnectUser(bob.id);
        // Bob's side is checked first, through the closesession(true) call in his pull, and then
        // Alice's side, through his row disappearing from her conference.
        bob.waitForPulled("parent.main.closesession(true)");
        waitFor("Bob gone", () -> conference().getUserById(bob.id) == null);
        // After Bob is removed, Alice's own user is still present under her name.
        User me = conference().getMyWebUser();
        assertEquals("Alice", me.getUserName());
    }
}
