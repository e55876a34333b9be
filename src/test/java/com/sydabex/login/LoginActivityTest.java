/*
 * Drives the login screen through a Device with text commands such as "tap id", "type id text",
 * "check", "menu" and "back". The text each command returns describes the screen and is searched
 * for activity names in brackets and for labels. until waits for a text up to a limit. OtherClient
 * instances join the same conference as other users. Before each test the preferences are reset
 * and the app is launched to LoginActivity. After each test leave disconnects, removes the other
 * clients and switches the phone off.
 */
package com.sydabex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sydabex.StandInServer;
import com.sydabex.anywhere.OtherClient;
import com.sydabex.anywhere.activities.smartphone.ANWMainActivitySP;
import com.sydabex.anywhere.controllers.ANWConferenceController;
import com.sydabex.anywhere.controllers.ANWServerCommandsController;
import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.service.MainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.device.Device;

/** The login screen, from the app's start, against the stand-in server: each conference leads to its kind of screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Device phone;
    private OtherClient moderator;
    private OtherClient participant;

    @Before
    public void start() throws Exception {
        // Clearing comes first because it would also remove the GDPR agreement that the next line
        // sets.
        SharedPreferencesController.getInstance().clearSharedPreference(app);
        SharedPreferencesController.getInstance().setGDPRAgreement(app, true);
        StandInServer.use(app);
        phone = Device.switchedOn();
        // Launch must land on the login screen; the returned text names the current activity in
        // brackets.
        assertTrue(phone.does("launch").contains("[activity com.sydabex.login.LoginActivity]"));
    }

    @After
    public void leave() throws Exception {
        // Disconnects only if the test got connected; the wait gives the disconnection time to
        // finish before the phone is switched off.
        if (ConnectionController.getInstance().isConnected()) {
            ConnectionController.getInstance().disconnect(false, true);
            phone.does("wait 3");
        }
        if (moderator != null) {
            moderator.leave();
        }
        if (participant != null) {
            participant.leave();
        }
        // The tablet flag is static on MainService, so it is reset to keep a tablet test from
        // affecting the next one.
        MainService.setIsTablet(false);
        phone.switchOff();
    }

    @Test
    public void aModeratorWhoIsRememberedJoinsTheVisionLobby() throws Exception {
        phone.does("tap moderator_bt");
        phone.does("type modLoginTb 2002003");
        phone.does("type modPasswordTb 9191");
        phone.does("check rememberModCb");
        phone.does("tap login_mod_bt");
        // With the remember box checked, the conference reference, the PIN and the save flag must
        // all be stored after the lobby opens.
        phone.until("[activity com.sydabex.vision.lobby.LobbyActivity]", 20);
        assertEquals("2002003", SharedPreferencesController.getInstance().getConfRef(app));
        assertEquals("9191", SharedPreferencesController.getInstance().getModPin(app));
        assertTrue(SharedPreferencesController.getInstance().getSaveSettings(app));
    }

    @Test
    public void aParticipantJoinsTheAnywhereConference() throws Exception {
        // The moderator joins first, so the participant's login finds the conference already under
        // way.
        moderator = new OtherClient("Mia", "1001004", "5656", true);
        logsInAsParticipant("Zoe", "1001004", "7878");
        String main = phone.until("[activity com.sydabex.anywhere.activities.smartphone.ANWMainActivitySP]", 20);
        phone.until("Mia", 10);
        // The text from until for the main screen already holds the user's own name; the earlier
        // wait for Mia shows the other user's row.
        assertTrue(main.contains("Zoe"));
        // A participant login leaves the shared moderator flag false.
        assertFalse(SettingsController.getInstance().settings.moderator);
    }

    /** The fresh phone asks for the permissions first; the main screen then opens once, when the conference is connected. */
    @Test
    public void aModeratorJoinsTheAnywhereConferenceWhichItsHistoryKeeps() throws Exception {
        List<String> mainScreen = new ArrayList<>();
        // Records only the main screen's creation and resumes. The expected list of exactly
        // created then resumed shows that it opened once, even with the permission request in
        // between.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
                if (activity instanceof ANWMainActivitySP) mainScreen.add("created");
            }
            public void onActivityResumed(Activity activity) {
                if (activity instanceof ANWMainActivitySP) mainScreen.add("resumed");
            }
            public void onActivityStarted(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            public void onActivityDestroyed(Activity activity) {}
        });
        // A fresh phone has no audio permission, so the login has to pass through the permission
        // request first.
        assertEquals(PackageManager.PERMISSION_DENIED, app.checkSelfPermission(Manifest.permission.RECORD_AUDIO));
        logsInAsModerator("1001001", "1111");
        phone.until("[activity com.sydabex.anywhere.activities.smartphone.ANWMainActivitySP]", 20);
        // "(you)" marks the user's own row.
        phone.until("(you)", 10);
        assertEquals(Arrays.asList("created", "resumed"), mainScreen);
        // The login history keeps the conference reference.
        assertTrue(SharedPreferencesController.getInstance().getLoginList(app).contains("1001001"));
    }

    @Test
    public void anEmptyNameOrPinIsRefusedOnTheForm() throws Exception {
        phone.does("tap participant_bt");
        // An empty name gives the name error. The message must then be dismissed with
        // app_message_ok before the form takes more input.
        assertTrue(phone.does("tap login_part_bt").contains(app.getString(com.sydabex.R.string.login_error_name)));
        phone.does("tap app_message_ok");
        phone.does("type partNameTb Zoe");
        phone.does("type partLoginTb 1001004");
        // With a name and a conference but no PIN, the PIN error shows next.
        assertTrue(phone.does("tap login_part_bt").contains(app.getString(com.sydabex.R.string.login_error_pin_code)));
    }

    @Test
    public void aWrongPinIsShownAsALoginError() throws Exception {
        // The same conference as the remembered-moderator test, with another PIN, must end in the
        // failure text.
        logsInAsModerator("2002003", "0000");
        phone.until(app.getString(com.sydabex.R.string.login_connection_failed), 20);
    }

    @Test
    public void aParticipantWaitsForTheModeratorThenGoesOn() throws Exception {
        logsInAsParticipant("Zoe", "1001005", "3434");
        // The participant waits on this message until a moderator arrives.
        phone.until(app.getString(com.sydabex.R.string.common_wait_moderator), 20);
        moderator = new OtherClient("Mia", "1001005", "1212", true);
        // Once the moderator has joined, the wait ends and the main screen opens; the limit is
        // longer because it includes the waiting.
        phone.until("[activity com.sydabex.anywhere.activities.smartphone.ANWMainActivitySP]", 30);
    }

    @Test
    public void theMenuOpensTheSettings() throws Exception {
        // The menu item itemLogin1 must open SettingsActivity.
        assertTrue(phone.does("menu itemLogin1").contains("[activity com.sydabex.settings.SettingsActivity]"));
    }

    /** On a tablet, the chat that a participant's row opens is the only one, and each side's messages show their sender. */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-xlarge-land")
    public void aModeratorOnATabletChatsInPrivate() throws Exception {
        logsInAsModerator("1001003", "9191");
        // The xlarge landscape qualifiers make the app open the tablet activity instead of the
        // smartphone one.
        phone.until("[activity com.sydabex.anywhere.activities.tablet.ANWMainActivityTB]", 20);
        participant = new OtherClient("Bob", "1001003", "9292", false);
        phone.until("Bob", 10);
        // Taps the chat control in the row that shows Bob.
        phone.does("tap swipe_chat@Bob");
        phone.does("type chat_panel_edit_message Hi Bob");
        // The sent message shows with "(you)" as its sender.
        assertTrue(phone.does("tap chat_panel_send_button").contains("(you)"));
        // Confirms that the message reached Bob's client through its pulled commands.
        participant.waitForPulled("'Hi Bob'");
        // Bob answers with a chat action whose parameters are the text and the moderator's web
        // user id.
        participant.action(ANWServerCommandsController.ActionCode.ACTION_CHATMESSAGE.getValue(), "Hi there", ANWConferenceController.getInstance().getMyWebUserId());
        // "Bob - " is the sender prefix on the message received.
        phone.until("Bob - ", 10);
        // Back must return to the tablet main activity, not close it.
        assertTrue(phone.does("back").contains("[activity com.sydabex.anywhere.activities.tablet.ANWMainActivityTB]"));
    }

    /** The moderator's form filled in and sent, as a user does. */
    private void logsInAsModerator(String conference, String pin) throws Exception {
        // Opens the moderator form before filling it in.
        phone.does("tap moderator_bt");
        phone.does("type modLoginTb " + conference);
        phone.does("type modPasswordTb " + pin);
        phone.does("tap login_mod_bt");
    }

    /** The participant's form filled in and sent, as a user does. */
    private void logsInAsParticipant(String name, String conference, String pin) throws Exception {
        // Opens the participant form before filling it in.
        phone.does("tap participant_bt");
        phone.does("type partNameTb " + name);
        phone.does("type partLoginTb " + conference);
        phone.does("type partPasswordTb " + pin);
        phone.does("tap login_part_bt");
    }
}
