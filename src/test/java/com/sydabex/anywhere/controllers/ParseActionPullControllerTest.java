/*
 * Feeds pull text straight into ParseActionPullController's parser, in a conference that Dana
 * joins through AnywhereSession, and checks the state that each command leaves in the
 * ANWConference singleton or sends out as an order. Some checks use waitFor, while the document,
 * chat and misc checks read the conference right after the pull. Orders listens for the whole
 * test, so orders sent by any parsed command can be asserted.
 */
package com.sydabex.anywhere.controllers;

import com.sydabex.anywhere.AnywhereSession;
import com.sydabex.anywhere.Orders;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWMessage;
import com.sydabex.anywhere.models.ANWThumbnail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static com.sydabex.anywhere.AnywhereSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The grammar of the pull, a family of commands at a time, read by the pull's parser in
 * a conference joined on the stand-in server; a command that the grammar does not know is skipped up to its ';'. The
 * wrappers, escapes and older forms are written here; the phones and merges, annotations, videos and both kinds of screen
 * share come from the server in the screen tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ParseActionPullControllerTest {
    private final AnywhereSession session = new AnywhereSession(RuntimeEnvironment.getApplication());
    private Orders orders;

    @Before
    public void join() throws Exception {
        session.join("Dana", "1001002", "3333", true);
        // Started after the join, so orders produced while joining come before listening starts.
        orders = new Orders().listen();
    }

    @After
    public void leave() throws Exception {
        orders.stop();
        // aClosedSessionDisconnects has already disconnected the streaming connection, so leaving
        // is only attempted while it is still up.
        if (ANWStreamingController.getInstance().isConnected()) {
            session.leave();
        }
    }

    private static ANWConference conference() {
        return ANWConferenceController.getInstance().getConference();
    }

    /**
     * Calls the parser directly, without any network, so each test controls the exact text that is
     * parsed.
     */
    private static void pull(String text) {
        ParseActionPullController.getInstance().parseActionPull(text);
    }

    @Test
    public void meetingUsersAndAudio() throws Exception {
        // The text is wrapped as a pull arrives, with a leading comment and try/catch. It also
        // holds an unknown zz(...) call whose quoted argument contains a ';', and an mR call with
        // an empty argument between two commas.
        pull("/****/try {sT('Quarterly \\'review\\'');zz('unknown;');mR(0,0,1,0,9,-1,0,0,,0,1,0,0,false, '0',true,false,0,1);"
                + "p.meeting.attendanceReport=true;} catch (ex) { log(ex) } ");
        // The Java literal puts backslash-quote into the pull, and the title is expected to keep
        // those backslashes exactly as written.
        waitFor("the title", () -> "Quarterly \\'review\\'".equals(conference().getMeetingTitle()));
        assertTrue(conference().getMeetingChatRights().isPublicChatAllowed());
        assertFalse(conference().getMeetingChatRights().isPrivateChatAllowed());
        assertTrue(conference().getViewParticipantList());
        assertTrue(conference().dialoutIsDisabled());

        // Carol is inserted with id "900", and sPC stores "1234#" as the pairing code.
        pull("iU('900','Carol',1,false,0);sPC(1, '1234#');");
        waitFor("Carol", () -> conference().getUserById("900") != null);
        assertEquals("Carol", conference().getUserById("900").getUserName());
        assertEquals("1234#", conference().getPairingCode());

        pull("aU('MUTE');aH(true);aL(4);aR(1,2,0);sRM(1,true,false);");
        waitFor("the audio state", () -> conference().isMuteState() && conference().isHoldState() && conference().isLockState());
        // aR(1,2,0) or sRM in the same pull produces the recording order with the values 1 and 2;
        // the assertion only looks for that order text.
        assertTrue(orders.has("conferenceRecordingStateUpdated(1, 2)"));
        // The same three commands with the opposite values clear mute, hold and lock again.
        pull("aU('NOMUTE');aH(false);aL(0);");
        waitFor("the audio state back", () -> !conference().isMuteState() && !conference().isHoldState() && !conference().isLockState());
    }

    @Test
    public void documentsChatAndMisc() throws Exception {
        // A folder and then a content item inside it are inserted; the test only checks that a
        // thumbnail with content id "55" is listed.
        pull("iFo('9','Folder');iC('55','Deck.pptx','PPT',null,'1','9');");
        boolean deck = false;
        for (ANWThumbnail thumbnail : conference().getSlideThumbnailsList()) {
            deck |= "55".equals(thumbnail.getContentID());
        }
        assertTrue(deck);

        pull("sD('55',1,'PPT',null);");
        assertEquals("55", conference().getCurrentSlideID());

        // Both ids, numeric 101 and quoted '102', are accepted, and so are a Date(...) value and
        // null. In Eve's text the pull's backslash-n escape becomes a real newline.
        pull("naC(101, 'Bob', null, null, 'Hello all', Date(2024, 0, 2, 10, 20, 30, 0));naC('102', 'Eve', null, null, 'Line\\none', null);");
        List<ANWMessage> messages = conference().getChat("", null, null, false, false, false).getMessages();
        assertEquals("Hello all", messages.get(messages.size() - 2).GetText());
        assertEquals("Line\none", messages.get(messages.size() - 1).GetText());
        // cC() empties the public chat.
        pull("cC();");
        assertTrue(conference().getChat("", null, null, false, false, false).getMessages().isEmpty());

        pull("sI(false);sRS('r3con');");
        assertFalse(conference().getUserAudioMode());
        assertEquals("r3con", conference().getReconnectionString());
    }

    @Test
    public void aClosedSessionDisconnects() throws Exception {
        // The closesession call is recognised even inside its try/catch wrapper, and it tears the
        // connection down without any server message.
        pull("try{parent.main.closesession(true)}catch(ex){}");
        // Also waits for the disconnect-in-progress flag to drop, so the null own user below is
        // checked after the teardown ends.
        waitFor("the disconnection", () -> !ANWStreamingController.getInstance().isConnected()
                && !AnywhereConnectionController.getInstance().getDisconnectingIsInProgress());
        assertNull(conference().getMyWebUser());
    }
}
