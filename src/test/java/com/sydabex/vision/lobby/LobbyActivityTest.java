/*
 * Robolectric tests of the lobby screen for a moderator. The first test logs in through
 * VisionCall, opens LobbyActivity and works its controls in turn: eco mode, video pause, the audio
 * settings dialog, and connect. It checks views, the settings singleton and the activity started
 * next. The second test enters a conference that a SecondClient has locked, with no stored
 * participant PIN, and checks that no message dialog shows once the lobby is open. The @After hook
 * leaves the call after each test, so the next one starts without a conference.
 */
package com.sydabex.vision.lobby;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sydabex.StandInServer;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.Constants;
import com.sydabex.vision.R;
import com.sydabex.vision.SecondClient;
import com.sydabex.vision.VisionCall;
import com.sydabex.vision.activities.fragments.dialogs.AudioSettingsDialogFragment;
import com.sydabex.vision.components.MessageDialogFragment;
import com.sydabex.vision.controllers.VisionServerCommandsController;
import com.sydabex.vision.controllers.WebRTCController;
import com.sydabex.vision.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LobbyActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void leave() throws Exception {
        VisionCall.leave();
    }

    @Test
    public void aModeratorSeesHerCameraChoosesHowToEnterAndEnters() throws Exception {
        VisionCall.login(app, "Lena", "2002001", "5555", true);
        // The lobby is started with its BgImage extra set to a drawable resource, as
        // VisionCall.open builds it from this intent.
        LobbyActivity lobby = VisionCall.open(LobbyActivity.class,
                new Intent(app, LobbyActivity.class).putExtra("BgImage", R.drawable.login_image_1));

        // eco mode is offered; choosing it stops the automatic entry
        lobby.findViewById(R.id.lobby_button_ecomode).performClick();
        assertEquals(View.VISIBLE, lobby.findViewById(R.id.vision_selfview_ecomode_image).getVisibility());
        // A second click turns eco mode back off, so the rest of the test runs with the camera
        // preview.
        lobby.findViewById(R.id.lobby_button_ecomode).performClick();
        assertEquals(View.GONE, lobby.findViewById(R.id.vision_selfview_ecomode_image).getVisibility());

        // the camera shows in the preview, and the preview pauses with the video
        assertTrue(WebRTCController.getInstance().isCameraInitialized());
        lobby.findViewById(R.id.lobby_button_video).performClick();
        // The pause image is polled for rather than checked right after the click, as the preview
        // does not switch within the click.
        VisionCall.waitFor("the paused preview", () ->
                lobby.findViewById(R.id.vision_selfview_pause_image).getVisibility() == View.VISIBLE);
        lobby.findViewById(R.id.lobby_button_video).performClick();
        VisionCall.waitFor("the preview again", () ->
                lobby.findViewById(R.id.vision_selfview_pause_image).getVisibility() != View.VISIBLE);

        lobby.findViewById(R.id.lobby_button_settings).performClick();
        // The settings dialog comes through a fragment transaction, which runs only when the main
        // looper idles; VisionCall.dialog needs it in place.
        ShadowLooper.idleMainLooper();
        VisionCall.dialog(lobby, AudioSettingsDialogFragment.class).findViewById(R.id.vision_audio_settings_dialout).performClick();
        ShadowLooper.idleMainLooper();
        // Choosing dial-out is checked both in the settings singleton and in the lobby's
        // audio-mode label.
        assertEquals(Constants.AudioMode.DIALOUT, SettingsController.getInstance().settings.audioMode);
        assertEquals(lobby.getString(R.string.vision_audio_mode_dialout),
                ((TextView) lobby.findViewById(R.id.lobby_label_audio_mode)).getText().toString());
        // The audio-mode label opens the same dialog, and choosing VoIP puts the mode back before
        // connecting.
        lobby.findViewById(R.id.lobby_label_audio_mode).performClick();
        ShadowLooper.idleMainLooper();
        VisionCall.dialog(lobby, AudioSettingsDialogFragment.class).findViewById(R.id.vision_audio_settings_voip).performClick();
        ShadowLooper.idleMainLooper();

        lobby.findViewById(R.id.lobby_connect_button).performClick();
        // the lobby starts the conference screen, then finishes, on the thread that tells it the call is connected
        VisionCall.waitFor("the conference screen in place of the lobby", () -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            // peekNextStartedActivity leaves the intent queued, so every poll sees the same
            // started activity until the lobby is finishing.
            return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName()) && lobby.isFinishing();
        });
    }

    @Test
    public void aModeratorEntersAConferenceThatAnotherModeratorLocked() throws Exception {
        StandInServer.use(app);
        SecondClient ada = new SecondClient("Ada", "2002002", "7777", true);
        ada.action(VisionServerCommandsController.ActionCode.ACTION_LOCK.getValue(), "1");
        // With the participant PIN cleared, the app has to ask for it while it joins the locked
        // conference.
        SettingsController.getInstance().settings.partPIN = null;
        // the app asks for the participant PIN while it takes in its own user: that answer waits until the lobby is open
        try (ServerSocket mwp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            VisionCall.login(app, "localhost:" + mwp.getLocalPort(), "Bea", "2002002", "7777", true);
            LobbyActivity lobby = VisionCall.open(LobbyActivity.class,
                    new Intent(app, LobbyActivity.class).putExtra("BgImage", R.drawable.login_image_1));
            // Once the lobby is open, no MessageDialogFragment may be showing.
            assertNull(lobby.getDialog(MessageDialogFragment.class));
        } finally {
            // Runs even when an assertion fails, so the conference is unlocked and the second
            // client gone before the next test.
            ada.action(VisionServerCommandsController.ActionCode.ACTION_LOCK.getValue(), "0");
            ada.leave();
        }
    }
}
