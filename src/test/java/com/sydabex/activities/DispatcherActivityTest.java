/*
 * Launches links as if tapped in other apps and checks which screen the dispatcher opens and what
 * it does next. Before each test the preferences are cleared, the privacy consent is set as
 * already given so its popup does not come first, and StandInServer is named as the server. After
 * each test the app disconnects, the second client leaves, any voice legs are hung up and the
 * phone is switched off.
 */
package com.sydabex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.webkit.WebView;

import com.sydabex.R;
import com.sydabex.StandInServer;
import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.vision.SecondClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.device.Device;
import standin.device.VoiceBridge;

/** Links tapped in other apps, as the dispatcher routes them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DispatcherActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Device phone;
    private SecondClient moderator;

    @Before
    public void start() throws Exception {
        // The preferences are cleared first, so setting the consent afterwards is what keeps it.
        SharedPreferencesController.getInstance().clearSharedPreference(app);
        SharedPreferencesController.getInstance().setGDPRAgreement(app, true);
        StandInServer.use(app);
        phone = Device.switchedOn();
    }

    @After
    public void leave() throws Exception {
        // Each cleanup step runs only if its test got that far, and the waits give the
        // disconnection and the hang-up time to finish before the next step.
        if (ConnectionController.getInstance().isConnected()) {
            ConnectionController.getInstance().disconnect(false, true);
            phone.does("wait 3");
        }
        if (moderator != null) {
            moderator.leave();
        }
        if (VoiceBridge.current() != null) {
            VoiceBridge.current().hangUpAll();
            phone.does("wait 2");
        }
        phone.switchOff();
    }

    @Test
    public void aConferenceLinkAsksTheNameThenLogsInByItself() throws Exception {
        // The second client is already in conference 2002003 before the link is launched, so it
        // can see the name typed here.
        moderator = new SecondClient("Mia", "2002003", "9191", true);
        assertTrue(phone.does("launch https://localhost/?conference=2002003&pin=9292")
                .contains("[activity com.sydabex.activities.SplashScreenActivity]"));
        phone.until("common_splash_participantNameLayout", 10);
        phone.does("type partNameTb Ann");
        phone.does("tap login_part_bt");
        phone.until("[activity com.sydabex.vision.lobby.LobbyActivity]", 20);
        // The typed name "Ann" is the one kept in the preferences.
        assertEquals("Ann", SharedPreferencesController.getInstance().getName(app));
        // the permission prompt paused the splash screen; its resume logs in no second time
        phone.does("wait 3");
        // Splitting with limit -1 keeps empty trailing pieces, so the count of pieces minus one is
        // how often 'Ann' was pulled: "x'Ann'y" gives 2 pieces, so a count of 1. A second login
        // would show the name twice.
        assertEquals(1, moderator.pullUntil("'Ann'").split("'Ann'", -1).length - 1);
    }

    @Test
    public void theGlobalNumberAndRecordingLinksOpenTheirPages() throws Exception {
        // Both pages load in a WebView of id global_num_webview, and each must load the launched
        // link unchanged.
        String globalNum = "https://localhost/mobile/GlobalNum.aspx?P=abc";
        assertTrue(phone.does("launch " + globalNum).contains("[activity com.sydabex.activities.GlobalNumActivity]"));
        WebView page = phone.topActivity().findViewById(R.id.global_num_webview);
        assertEquals(globalNum, shadowOf(page).getLastLoadedUrl());
        phone.does("back");

        String recording = "https://localhost/player/?q=r42";
        assertTrue(phone.does("launch " + recording).contains("[activity com.sydabex.activities.RecordingPlayerActivity]"));
        page = phone.topActivity().findViewById(R.id.global_num_webview);
        assertEquals(recording, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aCrossLaunchLinkOpensTheVoipPanel() throws Exception {
        // Uri.encode escapes the colons and semicolons of the HCD value, so the whole value stays
        // a single query parameter.
        String link = "sydabex://webexVOIP?HCD=" + Uri.encode("tok:t0k3n;server:localhost:1935/voip;protocol:rtmp") + "&Role=1&ID=42";
        phone.does("launch " + link);
        // the panel calls, and once connected hands back to the meeting application
        phone.until("home screen", 10);
        // The first voice leg must be sending and receiving, and its query must carry the token
        // taken from HCD together with product=webex.
        VoiceBridge.Leg call = VoiceBridge.current().legs().get(0);
        assertEquals("leg.state.sendrecv", call.state);
        assertTrue(call.query.contains("token=t0k3n") && call.query.contains("product=webex"));
    }
}
