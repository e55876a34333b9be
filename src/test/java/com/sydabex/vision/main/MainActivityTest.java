/*
 * Robolectric tests of the conference screen in landscape, each entering as a moderator through
 * VisionCall.enter. Two of the four tests add SecondClient participants. They act on the
 * conference and read from it, and pullUntil checks that the moderator's actions reached them.
 * Helpers find a participant's row in the ListView by its name text, read the resource an icon's
 * drawable came from, and decide whether a row has slid open to show its buttons. Waiting is done
 * with VisionCall.waitFor until the views match. The @After hook leaves the call after each test.
 */
package com.sydabex.vision.main;

import android.app.Application;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.vision.R;
import com.sydabex.vision.SecondClient;
import com.sydabex.vision.VisionCall;
import com.sydabex.vision.activities.fragments.dialogs.ExitConferenceDialogFragment;
import com.sydabex.vision.activities.fragments.dialogs.RenameDialogFragment;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;

import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionServerCommandsController;
import com.sydabex.vision.controllers.WebRTCController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.server.ConferenceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The conference screen of a moderator, phone in landscape (the participant list beside the video). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void leave() throws Exception {
        VisionCall.leave();
    }

    private static String text(View row, int id) {
        // The child with that id must be a TextView, or the cast throws ClassCastException.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // getCreatedFromResId gives the resource id the icon's drawable was loaded from, so tests
        // compare it with R.drawable constants.
        return shadowOf(((ImageView) row.findViewById(R.id.vision_participant_item_icon)).getDrawable()).getCreatedFromResId();
    }

    /** The row of the participant of that name (the conference may hold others too), or null. */
    private static View row(ListView list, String name) {
        // Only the current children of the ListView are searched, so a row not laid out on screen
        // is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.vision_participant_item_name).equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean rowOpen(View row) {
        View front = row.findViewById(R.id.vision_participant_item_front);
        View back = row.findViewById(R.id.vision_participant_item_back);
        // A row is open when its back view has a width, the front has slid left by exactly that
        // width and the front holds no transient state; for a back 240 px wide the front's
        // translationX must be -240.
        return back.getWidth() > 0 && front.getTranslationX() == -back.getWidth() && !front.hasTransientState();
    }

    /** Taps Paul's row until it shows the moderator's buttons (as a user does), then taps one of them. */
    private static void tapOnRow(ListView list, String name, int button) throws Exception {
        // Taps at most five times, half a second apart, and stops once the row is open; the row is
        // looked up anew each time because the ListView may rebind its children. After five tries
        // the button is tapped anyway.
        for (int i = 0; i < 5 && !rowOpen(row(list, name)); i++) {
            VisionCall.tap(row(list, name).findViewById(R.id.vision_participant_item));
            VisionCall.pass(500);
        }
        VisionCall.tap(row(list, name).findViewById(button));
    }

    @Test
    public void aModeratorSeesWhoTalksMutesAndRenamesTheOthers() throws Exception {
        MainActivity main = VisionCall.enter(app, "Mona", "2002002", "7777", true);
        SecondClient paul = new SecondClient("Paul", "2002002", "8888", false);
        // The second client joins with WEBRTC and a short video SDP, which the list is expected to
        // show as Participant - Video.
        paul.action(VisionServerCommandsController.ActionCode.ACTION_JOINCONFERENCEWITHWEBBROWSER.getValue(), "WEBRTC", "v=0\r\nm=video 9 RTP/SAVPF 96\r\n");

        // The participant panel is opened first, and the wait below also requires the list to be
        // shown.
        main.findViewById(R.id.header_button_participants_view).performClick();
        ListView list = main.findViewById(R.id.vision_mainview_participants_fragment);
        VisionCall.waitFor("Paul in the list", () -> list.isShown() && row(list, "Paul") != null
                && text(row(list, "Paul"), R.id.vision_participant_item_detail).equals("Participant - Video"));
        // While nobody talks, the row shows the first talk-indicator drawable.
        assertEquals(R.drawable.vision_mobile_14_talk_indicator1, icon(row(list, "Paul")));

        // The server side reports the second client as talking; the screen must then name it as
        // last active speaker and turn its row icon into an AnimationDrawable.
        ConferenceServer.talks("2002002", "Paul", true);
        TextView speaker = main.findViewById(R.id.vision_last_active_speaker_name);
        VisionCall.waitFor("Paul as the active speaker", () -> speaker.getText().toString().equals("Paul")
                && ((ImageView) row(list, "Paul").findViewById(R.id.vision_participant_item_icon)).getDrawable() instanceof AnimationDrawable);
        ConferenceServer.talks("2002002", "Paul", false);
        VisionCall.waitFor("nobody talking", () -> speaker.getText().toString().isEmpty());
        VisionCall.pass(1000);

        // a row that a tap opened closes by itself after five seconds
        VisionCall.tap(row(list, "Paul").findViewById(R.id.vision_participant_item));
        VisionCall.waitFor("Paul's row open", () -> rowOpen(row(list, "Paul")));
        // No tap happens between the two waits, so the row has to close without any input.
        VisionCall.waitFor("Paul's row closed by itself", () -> !rowOpen(row(list, "Paul")));

        tapOnRow(list, "Paul", R.id.vision_participant_item_button_mute);
        // Muting swaps the row icon for the red muted line drawable.
        VisionCall.waitFor("Paul muted", () -> icon(row(list, "Paul")) == R.drawable.vision_mobile_2_line_muted_red);
        // pullUntil waits until the text sent to the second client contains its updated user line,
        // so the mute must reach the server and not only the local list.
        paul.pullUntil("'Paul',1,'Video','WEBRTC',false,true);");
        tapOnRow(list, "Paul", R.id.vision_participant_item_button_mute);
        // The same button unmutes, and the icon goes back to the talk indicator.
        VisionCall.waitFor("Paul unmuted", () -> icon(row(list, "Paul")) == R.drawable.vision_mobile_14_talk_indicator1);

        tapOnRow(list, "Paul", R.id.vision_participant_item_button_update);
        View rename = VisionCall.dialog(main, RenameDialogFragment.class);
        ((EditText) rename.findViewById(R.id.vision_rename_name)).setText("Paula");
        rename.findViewById(R.id.vision_rename_ok).performClick();
        // Idles the main looper so the dialog's OK handling runs before the list is polled.
        ShadowLooper.idleMainLooper();
        // Both conditions must hold: the new name shows and the old row is gone, so a rename that
        // added a row would not pass.
        VisionCall.waitFor("Paula in the list", () -> row(list, "Paula") != null && row(list, "Paul") == null);
        paul.pullUntil("'Paula'");
        paul.leave();
        // When the second client leaves, its row must leave the moderator's list.
        VisionCall.waitFor("Paula gone from the list", () -> row(list, "Paula") == null);
    }

    @Test
    public void theParticipantListOpensBesideTheHeaderWhichStaysInReach() throws Exception {
        MainActivity main = VisionCall.enter(app, "Maud", "2002002", "7777", true);
        View header = main.findViewById(R.id.vision_mainview_meetingheader);
        View list = main.findViewById(R.id.vision_participants_view);

        VisionCall.tap(header.findViewById(R.id.header_button_participants_view));
        // A translationY of 0 means the panel has finished sliding in.
        VisionCall.waitFor("the list open", () -> list.isShown() && list.getTranslationY() == 0);
        // The header's mute button is tapped while the list is open, so the header must still take
        // taps beside it.
        VisionCall.tap(header.findViewById(R.id.header_button_mute));
        VisionCall.waitFor("me muted", () -> image(header, R.id.header_button_mute) == R.drawable.vision_mic_off);
        VisionCall.tap(header.findViewById(R.id.header_button_participants_view));
        VisionCall.waitFor("the list closed", () -> !list.isShown());
    }

    @Test
    public void aModeratorWhoShowsVideoStatisticsOpensAndClosesThemFromTheDrawerThenClosesTheDrawer() throws Exception {
        // The preference is set before entering; the visibility assertion below shows the drawer
        // offers the statistics toggle because of it.
        SharedPreferencesController.getInstance().setShowVideoStatsChecked(app, true);
        MainActivity main = VisionCall.enter(app, "Vera", "2002002", "7777", true);
        View toggle = main.findViewById(R.id.vision_main_activity_navigation_view_right).findViewById(R.id.button_toggle_video_stats);
        View stats = main.findViewById(R.id.vision_video_stats_layout);
        assertEquals(View.VISIBLE, toggle.getVisibility());

        toggle.performClick();
        // The statistics text is filled later, so its first line is polled for.
        VisionCall.waitFor("the statistics", () -> stats.isShown() && ((TextView) stats.findViewById(R.id.vision_video_stats_textview))
                .getText().toString().startsWith("Ice connection state"));
        stats.findViewById(R.id.vision_video_stats_close).performClick();
        // Closing hides the layout at once, so GONE is asserted without waiting.
        assertEquals(View.GONE, stats.getVisibility());

        DrawerLayout drawer = main.findViewById(R.id.vision_main_activity_drawer);
        // The false argument opens the drawer without animation, so its close button can be
        // clicked right away.
        drawer.openDrawer(GravityCompat.START, false);
        main.findViewById(R.id.vision_dialog_options_close).performClick();
        // the drawer slides as frames are drawn: a frame has it compute its scroll
        VisionCall.waitFor("the drawer closed", () -> {
            drawer.computeScroll();
            return !drawer.isDrawerVisible(GravityCompat.START);
        });
    }

    private static int image(View parent, int id) {
        // Like icon, but for any ImageView found by id under the given parent.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aModeratorMutesHerselfStopsHerVideoLocksRecordsAndLeaves() throws Exception {
        MainActivity main = VisionCall.enter(app, "Mia", "2002002", "7777", true);
        // The moderator's own video user id is read after entering; it is the id expected in the
        // lines the second client receives below.
        String myVideo = VisionConferenceController.getInstance().getMyVideoUserId();
        SecondClient paul = new SecondClient("Paul", "2002002", "8888", false);
        View header = main.findViewById(R.id.vision_mainview_meetingheader);
        View bar = main.findViewById(R.id.vision_mainview_bottombar);

        header.findViewById(R.id.header_button_mute).performClick();
        VisionCall.waitFor("me muted", () -> image(header, R.id.header_button_mute) == R.drawable.vision_mic_off);
        // The muted state must reach the other participant, whose poll must carry the local user's
        // line exactly as written here.
        paul.pullUntil("iUV('" + myVideo + "','Mia',0,'Video','WEBRTC',false,true);");
        header.findViewById(R.id.header_button_mute).performClick();
        VisionCall.waitFor("me unmuted", () -> image(header, R.id.header_button_mute) == R.drawable.vision_mic_on);

        header.findViewById(R.id.vision_dialog_options_video).performClick();
        // The paused video is checked both on the icon and on WebRTCController, so the button must
        // change the video and not only its picture.
        VisionCall.waitFor("my video paused", () -> image(header, R.id.vision_dialog_options_video) == R.drawable.vision_cam_off
                && !WebRTCController.getInstance().isVideoEnabled());
        header.findViewById(R.id.vision_dialog_options_video).performClick();
        VisionCall.waitFor("my video again", () -> image(header, R.id.vision_dialog_options_video) == R.drawable.vision_cam_on);

        bar.findViewById(R.id.bottombar_button_lock_conference).performClick();
        VisionCall.waitFor("the conference locked", () -> bar.findViewById(R.id.bottombar_button_lock_conference).isSelected());
        // The second client must receive lpm(true) before a third client tries to join.
        paul.pullUntil("lpm(true);");
        try {
            // A client joining the locked conference is expected to throw IllegalStateException;
            // fail is reached only if it got in.
            new SecondClient("Lou", "2002002", "8888", false);
            fail("a participant entered a locked conference");
        } catch (IllegalStateException refused) {
            // locked out
        }
        bar.findViewById(R.id.bottombar_button_lock_conference).performClick();
        VisionCall.waitFor("the conference unlocked", () -> !bar.findViewById(R.id.bottombar_button_lock_conference).isSelected());

        bar.findViewById(R.id.bottombar_button_recording).performClick();
        RecyclerView toasts = main.findViewById(R.id.vision_toast_window__recycler_list_toast);
        // The newest toast is the RecyclerView's last child, and its text must be the
        // recording_start string.
        VisionCall.waitFor("the recording and its toast", () -> bar.findViewById(R.id.bottombar_button_recording).isSelected()
                && toasts.getChildCount() > 0 && ((TextView) toasts.getChildAt(toasts.getChildCount() - 1)
                .findViewById(R.id.vision_toast_message_text)).getText().toString().equals(main.getString(R.string.recording_start)));
        // Only the start of the command is matched, so its further arguments may be anything.
        paul.pullUntil("aR(4,");
        bar.findViewById(R.id.bottombar_button_recording).performClick();
        VisionCall.waitFor("the recording stopped", () -> !bar.findViewById(R.id.bottombar_button_recording).isSelected());

        main.findViewById(R.id.vision_main_activity_navigation_view_right).findViewById(R.id.vision_dialog_options_exit).performClick();
        // Leaving takes the drawer's exit item and then the leave button of the confirmation
        // dialog.
        VisionCall.dialog(main, ExitConferenceDialogFragment.class).findViewById(R.id.vision_exit_conference_leave).performClick();
        VisionCall.waitFor("the conference screen closed", main::isFinishing);
        // After the screen closes, the second client must receive the command carrying the
        // moderator's video user id, and then it leaves too.
        paul.pullUntil("rU('" + myVideo + "');");
        paul.leave();
    }
}
