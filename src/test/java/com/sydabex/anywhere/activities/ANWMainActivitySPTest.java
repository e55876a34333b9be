/*
 * Drives Alice's phone conference screen in a conference that Bob also joins. It covers public and
 * private chat, a session ended for everyone, an internet call with keypad digits, camera
 * publishing, moderator actions on a participant, and leaving with disconnect-all. Setup joins
 * Alice, adds Bob, and waits until Bob's user exists and is paired before building the screen;
 * teardown undoes this in reverse. Steps click real views, then either wait for what Bob's client
 * pulled from the server or poll conference state from ANWConferenceController. Chat screens and
 * popups that the main screen starts are rebuilt by hand from the recorded intents.
 */
package com.sydabex.anywhere.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydabex.anywhere.AnywhereSession;
import com.sydabex.anywhere.OtherClient;
import com.sydabex.anywhere.R;
import com.sydabex.anywhere.activities.smartphone.ANWChatActivitySP;
import com.sydabex.anywhere.activities.smartphone.ANWMainActivitySP;
import com.sydabex.anywhere.controllers.ANWConferenceController;
import com.sydabex.anywhere.controllers.ANWServerCommandsHelper;
import com.sydabex.anywhere.controllers.ANWServerCommandsController;
import com.sydabex.anywhere.controllers.ANWCamera2;
import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWVideo;
import com.sydabex.anywhere.models.ANWIPCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.lanrotor.flvframework.FLV_CodecContext;
import com.lanrotor.flvframework.FLV_Connection;
import com.lanrotor.flvframework.FLV_PlayStream;

import java.util.Arrays;

import standin.device.VoiceBridge;
import standin.server.MediaRelay;

import static com.sydabex.anywhere.AnywhereSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone's conference screen, opened on a conference of the stand-in server with another participant in it. */
@RunWith(RobolectricTestRunner.class)
public class ANWMainActivitySPTest {
    private final AnywhereSession session = new AnywhereSession(RuntimeEnvironment.getApplication());
    private OtherClient bob;
    private ActivityController<ANWMainActivitySP> screen;

    @Before
    public void join() throws Exception {
        session.join("Alice", "1001001", "1111", true);
        bob = new OtherClient("Bob", "1001001", "2222", false);
        bob.action(ANWServerCommandsController.ActionCode.ACTION_GETUSERTOKEN.getValue(), "-1");
        // getUserById is checked for null first because it returns null until Bob's user arrives.
        waitFor("Bob in the audio", () -> conference().getUserById(bob.id) != null && conference().getUserById(bob.id).IsPaired());
        screen = Robolectric.buildActivity(ANWMainActivitySP.class).setup();
    }

    @After
    public void leave() throws Exception {
        screen.pause().stop().destroy();
        bob.leave();
        session.leave();
    }

    private static ANWConference conference() {
        return ANWConferenceController.getInstance().getConference();
    }

    /** The row of the participant list that shows the name. */
    private View row(String name) throws Exception {
        ListView list = screen.get().findViewById(R.id.attendees_participant_list);
        final View[] found = new View[1];
        waitFor("the row of " + name, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.participant_row_name);
                if (text.getText().toString().startsWith(name)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Returns the resource id the status icon's drawable was created from, so tests can compare it
     * with ids such as participant_status_mute.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.participant_row_icon)).getDrawable()).getCreatedFromResId();
    }

    /** The chat screen that the main screen opened last. */
    private ANWChatActivitySPView openedChat() {
        // Consumes the oldest start recorded on the application. Each call must therefore follow
        // exactly one chat opening, or it would get another screen's intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ANWChatActivitySP.class.getName(), intent.getComponent().getClassName());
        return new ANWChatActivitySPView(Robolectric.buildActivity(ANWChatActivitySP.class, intent).setup().get());
    }

    /** What a user does and sees on a chat screen. */
    private static class ANWChatActivitySPView {
        final ANWChatActivitySP activity;

        ANWChatActivitySPView(ANWChatActivitySP activity) {
            this.activity = activity;
        }

        /**
         * Types the text into the message field and presses send, as a user would.
         */
        void send(String text) {
            ((EditText) activity.findViewById(R.id.chat_panel_edit_message)).setText(text);
            activity.findViewById(R.id.chat_panel_send_button).performClick();
        }

        /** Whether a row shows the text under a sender that begins so. */
        boolean shows(String sender, String text) {
            ListView messages = activity.findViewById(R.id.chat_message_list);
            for (int i = 0; i < messages.getAdapter().getCount(); i++) {
                View row = messages.getAdapter().getView(i, null, messages);
                if (text.equals(((TextView) row.findViewById(R.id.chat_message_row_text)).getText().toString())
                        && ((TextView) row.findViewById(R.id.chat_message_row_sender)).getText().toString().startsWith(sender)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Test
    public void chatsInPublicAndInPrivate() throws Exception {
        ListView chats = screen.get().findViewById(R.id.chat_list);
        // Position 0 of the chat list opens the chat for everyone.
        chats.performItemClick(chats.getAdapter().getView(0, null, chats), 0, 0);
        ANWChatActivitySPView everyone = openedChat();
        everyone.send("Hi Bob");
        // Returns once Bob's client has pulled Alice's message from the server.
        bob.waitForPulled("'Hi Bob'");
        assertTrue(everyone.shows("Alice (you)", "Hi Bob"));
        bob.action(ANWServerCommandsController.ActionCode.ACTION_CHATMESSAGE.getValue(), "Hello Alice");
        waitFor("Bob's message on the chat screen", () -> everyone.shows("Bob", "Hello Alice"));

        row("Bob").findViewById(R.id.swipe_chat).performClick();
        ANWChatActivitySPView withBob = openedChat();
        withBob.send("Only for you");
        bob.waitForPulled("'Only for you'");
        // The extra value, Alice's web user id, makes Bob's reply a private one to her.
        bob.action(ANWServerCommandsController.ActionCode.ACTION_CHATMESSAGE.getValue(), "Only for you too", conference().getMyWebUserId());
        waitFor("Bob's answer on the private chat screen", () -> withBob.shows("Bob", "Only for you too"));
        // The empty sender matches every row, so this asserts that the private reply appears
        // nowhere in the public chat.
        assertTrue(!everyone.shows("", "Only for you too"));
    }

    @Test
    public void anOpenChatClosesWithTheSessionThatAModeratorEndsForEveryone() throws Exception {
        ListView chats = screen.get().findViewById(R.id.chat_list);
        chats.performItemClick(chats.getAdapter().getView(0, null, chats), 0, 0);
        ANWChatActivitySPView everyone = openedChat();
        // Carl joins like Alice and sends the disconnect action with "*". The main screen and the
        // chat screen it opened must then both finish.
        OtherClient carl = new OtherClient("Carl", "1001001", "1111", true);
        carl.action(ANWServerCommandsController.ActionCode.ACTION_DISCONNECT.getValue(), "*");
        waitFor("the chat screen closed with the main screen", () -> screen.get().isFinishing() && everyone.activity.isFinishing());
        carl.leave();
    }

    /**
     * Builds the popup directly from its dialog id in the EDI extra, without a click on the main
     * screen.
     */
    private ANWPopupActivity popup(int dialog) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ANWPopupActivity.class).putExtra("EDI", dialog);
        return Robolectric.buildActivity(ANWPopupActivity.class, intent).setup().get();
    }

    @Test
    public void callsOverTheInternetAndHangsUp() throws Exception {
        popup(R.id.dialog_get_called_voip).findViewById(R.id.imageViewKeypadCall).performClick();
        waitFor("the call", () -> ANWIPCall.getInstance().GetVoipCallState() == ANWIPCall.VoIPCallState.CONNECTED);
        // The first leg at the voice bridge belongs to Alice's call. The test checks its state and
        // that its query names the conference.
        VoiceBridge.Leg leg = VoiceBridge.current().legs().get(0);
        assertEquals("leg.state.sendrecv", leg.state);
        assertTrue(leg.query.contains("confRef=1001001"));
        waitFor("my audio", () -> conference().audioUsersConnected() && conference().getMyAudioUserId() != null);

        // A second popup of the same dialog serves as the keypad. Its digits reach the same leg in
        // click order: 5, then #.
        ANWPopupActivity keypad = popup(R.id.dialog_get_called_voip);
        keypad.findViewById(R.id.imageViewKeypad5).performClick();
        keypad.findViewById(R.id.imageViewKeypadHash).performClick();
        waitFor("the digits at the bridge", () -> leg.digits.equals(Arrays.asList("5", "#")));

        // The call button of the open call hangs it up. After that, the bridge holds no legs.
        keypad.findViewById(R.id.imageViewKeypadCall).performClick();
        waitFor("the hang-up", () -> ANWIPCall.getInstance().GetVoipCallState() == ANWIPCall.VoIPCallState.DISCONNECTED);
        assertTrue(VoiceBridge.current().legs().isEmpty());
    }

    @Test
    public void publishesTheCamera() throws Exception {
        screen.get().findViewById(R.id.drawer_list_video).performClick();
        assertTrue(screen.get().findViewById(R.id.video_button_start_pause).isShown());
        screen.get().findViewById(R.id.video_button_start_pause).performClick();
        String me = conference().getMyWebUserId();
        // Waits for both a camera instance and the RUNNING video state.
        waitFor("my camera on screen", () -> ANWCamera2.getInstance() != null && ANWController.getInstance().getVideoState() == ANWController.VideoState.RUNNING);

        // A viewer connects over RTMP to the media relay and plays the stream named after Alice's
        // web user id.
        FLV_Connection viewer = new FLV_Connection(null, "rtmp://localhost:" + MediaRelay.PORT + "/video", null, null);
        FLV_PlayStream stream = viewer.Play(me, null, new FLV_CodecContext());
        Camera camera = ANWCamera2.getCameraInstance();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Feeds one preview frame of width × height × 3 / 2 bytes; a 640 by 480 preview, for
        // example, would give 460800 bytes. The frame read back must decode as a bitmap.
        ANWVideo.getInstance().onPreviewFrame(new byte[size.width * size.height * 3 / 2], camera);
        byte[] picture = stream.Read();
        assertTrue(picture.length > 0);
        assertTrue(BitmapFactory.decodeByteArray(picture, 0, picture.length) != null);
        viewer.Close();

        // A second click on start/pause pauses the camera. Stopping then reaches Bob as stopV with
        // Alice's id.
        screen.get().findViewById(R.id.video_button_start_pause).performClick();
        waitFor("my camera paused", () -> ANWController.getInstance().getVideoState() == ANWController.VideoState.PAUSED);
        screen.get().findViewById(R.id.video_button_stop).performClick();
        bob.waitForPulled("stopV('" + me + "')");
    }

    @Test
    public void showsTheParticipantsAndTheModeratorActsOnThem() throws Exception {
        View me = row("Alice");
        // Alice's own row carries the " (you)" suffix and the Moderator status, and Bob's row
        // starts with the audio icon.
        assertTrue(((TextView) me.findViewById(R.id.participant_row_name)).getText().toString().endsWith(" (you)"));
        assertEquals("Moderator", ((TextView) me.findViewById(R.id.participant_row_status)).getText().toString());
        assertEquals(R.drawable.participant_status_audio, icon(row("Bob")));

        // Each swipe action is checked by waiting for the icon the row shows afterwards, not by
        // reading the model.
        row("Bob").findViewById(R.id.swipe_mute).performClick();
        waitFor("Bob muted on screen", () -> icon(row("Bob")) == R.drawable.participant_status_mute);
        row("Bob").findViewById(R.id.swipe_hold).performClick();
        waitFor("Bob held on screen, and his hold button on", () -> icon(row("Bob")) == R.drawable.participant_status_hold
                && shadowOf(((ImageView) row("Bob").findViewById(R.id.swipe_hold)).getDrawable()).getCreatedFromResId() == R.drawable.swipe_hold_on);

        // The lock control toggles: the first click locks and switches its image, the second
        // unlocks.
        screen.get().findViewById(R.id.action_bar_lock_layout).performClick();
        waitFor("the lock", () -> conference().isLockState()
                && shadowOf(((ImageView) screen.get().findViewById(R.id.action_bar_lock_image)).getDrawable()).getCreatedFromResId() == R.drawable.conference_lock_on);
        screen.get().findViewById(R.id.action_bar_lock_layout).performClick();
        waitFor("the unlock", () -> !conference().isLockState());
        screen.get().findViewById(R.id.action_bar_rec_layout).performClick();
        // Recording is read back from the conference as state 1.
        waitFor("the recording", () -> conference().getRecordingState() == 1);

        // Disconnecting asks for confirmation first. The right button confirms, Bob's client pulls
        // the close, and his user leaves the list.
        row("Bob").findViewById(R.id.swipe_disconnect).performClick();
        Intent confirm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(R.id.dialog_confirmDisconnectUser, confirm.getIntExtra("EDI", 0));
        Activity popup = Robolectric.buildActivity(ANWPopupActivity.class, confirm).setup().get();
        popup.findViewById(R.id.dialog_layout_button_right).performClick();
        bob.waitForPulled("parent.main.closesession(true)");
        waitFor("Bob off the list", () -> conference().getUserById(bob.id) == null);
    }

    @Test
    public void endsTheConferenceForEveryone() throws Exception {
        // The back key opens the exit popup through a recorded start.
        screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent exit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ANWPopupActivity popup = Robolectric.buildActivity(ANWPopupActivity.class, exit).setup().get();
        ((CheckBox) popup.findViewById(R.id.dialog_exit_disconnect_all)).setChecked(true);
        popup.findViewById(R.id.dialog_layout_button_right).performClick();
        // Robolectric does not deliver results on its own, so the popup's result code and intent
        // are handed to the main screen by hand. Only then does it end the session for everyone.
        shadowOf(screen.get()).receiveResult(exit, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        bob.waitForPulled("parent.main.closesession(true)");
    }
}
