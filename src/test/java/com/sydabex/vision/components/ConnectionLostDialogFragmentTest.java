/*
 * Cuts the app off during a conference and then brings it back. The conference server is made
 * unreachable, and the shadow connectivity manager reports no network through a connectivity
 * broadcast; this must raise a MessageDialogFragment with the connection-lost title. Both are then
 * restored and Max posts a chat message, which must arrive in the public conversation, showing
 * that the pulls resume. Pressing OK on the popup must finish the conference screen. The teardown
 * makes the server reachable again before leaving, so a test that fails midway leaves no cut for
 * later tests.
 */
package com.sydabex.vision.components;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.sydabex.vision.R;
import com.sydabex.vision.SecondClient;
import com.sydabex.vision.VisionCall;
import com.sydabex.vision.controllers.VisionChatController;
import com.sydabex.vision.controllers.VisionNetworkController;
import com.sydabex.vision.controllers.VisionServerCommandsController;
import com.sydabex.vision.main.MainActivity;
import com.sydabex.vision.models.chat.VisionConversation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.server.ConferenceServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The conference screen when the phone loses the network. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ConnectionLostDialogFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void leave() throws Exception {
        ConferenceServer.reachable(true);
        VisionCall.leave();
    }

    @Test
    public void theLostConnectionIsToldThePullsComeBackWithTheNetworkAndTheUserLeaves() throws Exception {
        MainActivity main = VisionCall.enter(app, "Nina", "2002001", "5555", true);
        SecondClient max = new SecondClient("Max", "2002001", "5555", true);
        // the network receiver registers once a process; one of an earlier test went with that test's phone
        VisionNetworkController.getInstance().removeServiceListener();
        // Called again after the removal, so the registration described above happens in this
        // test.
        VisionNetworkController.getInstance();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so that the same info can be restored after the cut.
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();

        // The server is made unreachable before the network is taken away, so no pull can succeed
        // while the phone reports no connectivity.
        ConferenceServer.reachable(false);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));

        View popup = VisionCall.dialog(main, MessageDialogFragment.class);
        assertEquals(main.getString(R.string.vision_popup_connection_lost_title), ((TextView) popup.findViewById(R.id.messageTitle)).getText().toString());

        ConferenceServer.reachable(true);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        max.action(VisionServerCommandsController.ActionCode.ACTION_CHATMESSAGE.getValue(), "Welcome back");
        VisionConversation chat = VisionChatController.getInstance(app).getConversation(VisionConversation.DefaultConversation.ID_PUBLIC_CHAT.getId());
        // Checks the last message rather than the first, since earlier messages may already be in
        // the shared public conversation.
        VisionCall.waitFor("the chat after the cut", () -> chat.countMessage() > 0
                && chat.getListMessage().get(chat.countMessage() - 1).getMessage().equals("Welcome back"));
        max.leave();

        popup.findViewById(R.id.messageOkButton).performClick();
        VisionCall.waitFor("the conference screen closed", main::isFinishing);
    }
}
