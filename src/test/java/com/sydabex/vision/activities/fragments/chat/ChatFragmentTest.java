/*
 * Drives the public chat of the conference screen with two people in one conference: Cleo through
 * the app's MainActivity and Max through a SecondClient. A message typed and sent in the app must
 * show in the list and reach Max's pull as a base64 naC payload. A chat action posted by Max must
 * then show in the list, and Max's clear action must empty it. VisionCall.leave runs after each
 * test, even a failed one.
 */
package com.sydabex.vision.activities.fragments.chat;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import com.sydabex.vision.R;
import com.sydabex.vision.SecondClient;
import com.sydabex.vision.VisionCall;
import com.sydabex.vision.controllers.VisionServerCommandsController;
import com.sydabex.vision.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertTrue;

/** The public chat of the conference screen, with another moderator on a second client. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ChatFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void leave() throws Exception {
        VisionCall.leave();
    }

    /**
     * Reads a TextView of the laid-out child at position row, not of the adapter. Callers check
     * getChildCount first with a short-circuit, since getChildAt gives null when fewer children
     * are laid out.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void messagesGoOutComeInAndAreCleared() throws Exception {
        MainActivity main = VisionCall.enter(app, "Cleo", "2002001", "5555", true);
        SecondClient max = new SecondClient("Max", "2002001", "5555", true);

        main.findViewById(R.id.vision_button_public_chat).performClick();
        // The send field exists only once the chat has opened, so its lookup is polled rather than
        // done right after the click.
        VisionCall.waitFor("the chat", () -> main.findViewById(R.id.vision_chat_window__edittext_send_message) != null);
        RecyclerView list = main.findViewById(R.id.vision_chat_window__recycler_list_message);
        ((EditText) main.findViewById(R.id.vision_chat_window__edittext_send_message)).setText("Hello from Cleo");
        main.findViewById(R.id.vision_chat_window__button_send).performClick();
        VisionCall.waitFor("my message", () -> list.getChildCount() == 1
                && text(list, 0, R.id.vision_chat_message_text).equals("Hello from Cleo"));
        // Captures the quoted argument of the first naC(' call in Max's pulled text. That argument
        // is base64 of UTF-8 JSON whose message field must hold the sent text.
        Matcher sent = Pattern.compile("naC\\('([^']+)'\\)").matcher(max.pullUntil("naC('"));
        assertTrue(sent.find());
        assertTrue(new String(Base64.decode(sent.group(1), Base64.DEFAULT), StandardCharsets.UTF_8).contains("\"message\":\"Hello from Cleo\""));

        max.action(VisionServerCommandsController.ActionCode.ACTION_CHATMESSAGE.getValue(), "Hi Cleo, see https://example.org/agenda");
        // With two rows in all, Max's message is expected in child row 0, the row where Cleo's
        // stood before.
        VisionCall.waitFor("Max's message", () -> list.getChildCount() == 2
                && text(list, 0, R.id.vision_chat_message_from).equals("Max")
                && text(list, 0, R.id.vision_chat_message_text).equals("Hi Cleo, see https://example.org/agenda"));

        max.action(VisionServerCommandsController.ActionCode.ACTION_CLEARCHATMESSAGES.getValue());
        // Max's clear action must remove every row, Cleo's own message included.
        VisionCall.waitFor("the chat cleared", () -> list.getChildCount() == 0);
        max.leave();
    }
}
