/*
 * Robolectric tests of WBXVoipActivity opened from a cross-launch link whose HCD parameter carries
 * the token, server and protocol. A microphone is plugged in before each test, and open sets the
 * static WBXVoipActivity.uri before building the activity. The until helper polls while advancing
 * the main looper's clock. The first test follows a call through connecting, reopening from the
 * notification intent, keypad digits and the speaker, to hanging up, and reads the result links
 * the panel starts and the legs of VoiceBridge. The second checks that a link without a token is
 * refused with a toast.
 */
package com.sydabex.webex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import com.sydabex.anywhere.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.device.Microphone;
import standin.device.VoiceBridge;

/** The VoIP panel of a cross-launch link, with its service, over the FLV stand-in and its voice bridge. */
@RunWith(RobolectricTestRunner.class)
public class WBXVoipActivityTest {
    /**
     * HCD is URL-encoded so its ':' and ';' separators stay inside one query parameter; Role=1 and
     * ID=42 are expected back as role=moderator and userId=42 in the leg's query.
     */
    private static final String LINK = "sydabex://webexVOIP?HCD=" + Uri.encode("tok:t0k3n;server:localhost:1935/voip;protocol:rtmp")
            + "&Role=1&ID=42";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void microphone() {
        Microphone.plugIn();
    }

    private static void until(Callable<Boolean> condition) throws Exception {
        // Polls for up to 20 seconds; each round idles the main looper for 50 ms, which also moves
        // its clock on.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Opens the panel as DispatcherActivity does for a link, or as the notification does with an action_service intent. */
    private ActivityController<WBXVoipActivity> open(Intent intent) {
        // The activity reads the static uri, so it is set before each build; the first test
        // expects it back to null after hanging up.
        WBXVoipActivity.uri = LINK;
        return Robolectric.buildActivity(WBXVoipActivity.class, intent).setup();
    }

    private String returnedTo() {
        // getNextStartedActivity removes the intent it returns, so each poll takes one started
        // activity off the queue.
        Intent back = shadowOf(app).getNextStartedActivity();
        return back == null ? null : back.getDataString();
    }

    @Test
    public void aLinkCallsThenTheKeypadDialsTogglesTheSpeakerAndHangsUp() throws Exception {
        ActivityController<WBXVoipActivity> panel = open(new Intent().putExtra("uri", LINK));
        ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog is showing while the call connects and must be hidden once the
        // result link is started.
        assertTrue(connecting.isShowing());
        // connected, the panel returns to the calling app with its result
        until(() -> "wbx://voipcb?result=1".equals(returnedTo()));
        assertFalse(connecting.isShowing());
        assertTrue(panel.get().isFinishing());
        // The first leg must be sending and receiving, and its query must carry the token, id and
        // role taken from the link.
        VoiceBridge.Leg leg = VoiceBridge.current().legs().get(0);
        assertEquals("leg.state.sendrecv", leg.state);
        assertTrue(leg.query.contains("token=t0k3n") && leg.query.contains("userId=42") && leg.query.contains("role=moderator"));

        // back through the notification: the call is still on
        WBXVoipActivity back = open(new Intent("action_service", Uri.parse(LINK))).get();
        // The call button is selected while the call is still on, so the reopened panel must show
        // it that way.
        until(() -> back.findViewById(R.id.imageViewKeypadCall).isSelected());
        back.findViewById(R.id.imageViewKeypad5).performClick();
        back.findViewById(R.id.imageViewKeypadCS).performClick();
        until(() -> leg.digits.size() == 2);
        // The 5 key sends 5 and the CS key sends *0, in the order they were pressed.
        assertEquals("[5, *0]", leg.digits.toString());

        assertFalse(back.findViewById(R.id.imageViewKeypadSpeaker).isSelected());
        back.findViewById(R.id.imageViewKeypadSpeaker).performClick();
        until(() -> back.findViewById(R.id.imageViewKeypadSpeaker).isSelected());

        back.findViewById(R.id.imageViewKeypadCall).performClick();
        // Hanging up starts the result link with result=0 and leaves the bridge with no legs.
        until(() -> "wbx://voipcb?result=0".equals(returnedTo()));
        assertTrue(VoiceBridge.current().legs().isEmpty());
        assertEquals(null, WBXVoipActivity.uri);
    }

    @Test
    public void aLinkWithoutItsTokenIsRefused() {
        WBXVoipActivity.uri = "sydabex://webexVOIP?Role=1&ID=42";
        // The link carries a role and an id but no HCD, so no token can be read from it.
        Robolectric.buildActivity(WBXVoipActivity.class, new Intent().putExtra("uri", WBXVoipActivity.uri)).setup();
        // The refusal is seen only as the crosslaunch-failed text of the latest toast.
        assertEquals(app.getString(R.string.wbx_crosslaunch_failed), ShadowToast.getTextOfLatestToast());
    }
}
