/*
 * Opens single ANWPopupActivity dialogs directly by dialog id while Alice is in a conference, and
 * checks what each sends or stores. It covers calling out, being called back, inviting by mail,
 * changing the meeting's chat rights, and saving settings. The call test registers a listener on
 * MainServiceController that records each action's code with its first value. It removes the
 * listener in a finally block, so the listener never outlives the test. Server replies arrive
 * asynchronously, so most checks poll with waitFor.
 */
package com.sydabex.anywhere.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.sydabex.anywhere.AnywhereSession;
import com.sydabex.anywhere.R;
import com.sydabex.anywhere.controllers.ANWConferenceController;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWUser;
import com.sydabex.anywhere.models.User;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.anywhere.service.eventListeners.IServerCommandsListener;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.SharedPreferencesController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.sydabex.anywhere.AnywhereSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The popups of the anywhere screens (ANWPopupActivity), on a conference of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ANWPopupActivityTest {
    private final AnywhereSession session = new AnywhereSession(RuntimeEnvironment.getApplication());

    @Before
    public void join() throws Exception {
        session.join("Alice", "1001001", "1111", true);
    }

    @After
    public void leave() throws Exception {
        session.leave();
    }

    private static ANWConference conference() {
        return ANWConferenceController.getInstance().getConference();
    }

    /**
     * Builds the popup directly from its dialog id in the EDI extra.
     */
    private static ANWPopupActivity popup(int dialog) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ANWPopupActivity.class).putExtra("EDI", dialog);
        return Robolectric.buildActivity(ANWPopupActivity.class, intent).setup().get();
    }

    /** The country that the user picks in the country popup that the field opens. */
    private static void chooseCountry(ANWPopupActivity popup, int field, String code) {
        popup.findViewById(field).performClick();
        Intent chooser = shadowOf(popup).getNextStartedActivity();
        assertEquals(R.id.dialog_choose_country, chooser.getIntExtra("EDI", 0));
        shadowOf(popup).receiveResult(chooser, Activity.RESULT_OK, new Intent(code));
    }

    /** The actions that the server refused or took, as the service reports them: "code:first value". */
    private static class Actions implements IServerCommandsListener {
        final List<String> posted = new CopyOnWriteArrayList<>();

        @Override
        public void onServerCommandActionOnSuccessPreCall(MainService service, Bundle data) {
            posted.add(data.get("actionCode") + ":" + data.get("param"));
        }

        @Override
        public void onServerCommandActionOnFailedPreCall(MainService service, Bundle data) {
            posted.add(data.get("actionCode") + ":" + ((Object[]) data.get("param"))[0]);
        }

        @Override
        public void onServerCommandActionOnSuccess(Bundle data) {
        }

        @Override
        public void onServerCommandActionOnFailed(Bundle data) {
        }
    }

    @Test
    public void aNumberIsNeededToCallOutOrToBeCalled() throws Exception {
        Actions actions = new Actions();
        MainServiceController.getInstance().addServiceListener(actions);
        try {
            ANWPopupActivity callAttendee = popup(R.id.dialog_call_attendee);
            chooseCountry(callAttendee, R.id.dialog_call_attendee_country_dropdown, "FR");
            // The call button stays disabled until a number is typed.
            assertFalse(callAttendee.findViewById(R.id.dialog_layout_button_right).isEnabled());
            ((EditText) callAttendee.findViewById(R.id.dialog_call_attendee_number_edit)).setText("612345678");
            assertTrue(callAttendee.findViewById(R.id.dialog_layout_button_right).isEnabled());
            callAttendee.findViewById(R.id.dialog_layout_button_right).performClick();
            // The FR code and the typed number combine into +33612345678, posted under action code
            // 22.
            waitFor("the call out", () -> actions.posted.contains("22:+33612345678"));
            // The bridge calls the number: a user with that phone joins, then its call is up.
            waitFor("the called attendee on the line", () -> {
                // The participant list is copied before the loop, so changes from the conference
                // cannot disturb the iteration.
                for (ANWUser user : new ArrayList<>(conference().getParticipantsList())) {
                    if ("+33612345678".equals(user.getPhone()) && user.getCallType() == User.CALL_TYPE_OUTGOING_CALL) {
                        return true;
                    }
                }
                return false;
            });

            // The number and extension of a call-me stay stored (in a singleton's preferences, across tests too).
            SharedPreferencesController.getInstance().setCalledNumber(RuntimeEnvironment.getApplication(), "", "", "");
            ANWPopupActivity callMe = popup(R.id.dialog_get_called);
            chooseCountry(callMe, R.id.dialog_get_called_country_dropdown, "FR");
            ((EditText) callMe.findViewById(R.id.dialog_get_called_number_edit)).setText("");
            assertFalse(callMe.findViewById(R.id.dialog_layout_button_right).isEnabled());
            ((EditText) callMe.findViewById(R.id.dialog_get_called_number_edit)).setText("698765432");
            callMe.findViewById(R.id.dialog_layout_button_right).performClick();
            // The call-back is posted under action code 38, with the number combined the same way.
            waitFor("the call back", () -> actions.posted.contains("38:+33698765432"));
            // Once the bridge's call is up, my phone is my audio.
            waitFor("my phone as my audio", () -> conference().getMyAudioUser() != null
                    && "+33698765432".equals(conference().getMyAudioUser().getPhone()));
        } finally {
            MainServiceController.getInstance().removeServiceListener(actions);
        }
    }

    @Test
    public void invitesByMail() throws Exception {
        // Waits for the participant PIN from the server, because the mail's link carries it.
        waitFor("the participant PIN", () -> "2222".equals(SettingsController.getInstance().settings.partPIN));
        ANWPopupActivity invite = popup(R.id.dialog_invite_an_attendee);
        ListView options = invite.findViewById(R.id.dialog_list);
        // The popup is about as wide as the screen, and the audio conference's bridge calls out by phone too.
        assertTrue(options.getWidth() > invite.getResources().getDisplayMetrics().widthPixels / 2);
        assertEquals("By phone", options.getAdapter().getItem(0));
        // Index 0 is "By phone" and index 1 is by mail.
        int byMail = 1;
        options.performItemClick(options.getAdapter().getView(byMail, null, options), byMail, byMail);
        waitFor("the mail", () -> {
            // peek leaves the start queued, so the getNextStartedActivity call below still
            // receives the chooser.
            Intent chooser = shadowOf(invite).peekNextStartedActivity();
            return chooser != null && Intent.ACTION_CHOOSER.equals(chooser.getAction());
        });
        // The chooser wraps the mail intent in EXTRA_INTENT.
        Intent mail = shadowOf(invite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Weekly sync"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("conference=1001001&pin=2222"));
    }

    @Test
    public void changesTheMeetingRights() throws Exception {
        ANWPopupActivity rights = popup(R.id.dialog_conference);
        CheckBox privateChat = rights.findViewById(R.id.checkBoxPrivateMessages);
        // Waits until the checkbox reflects the server's current rights before changing them.
        waitFor("the rights of the server", privateChat::isChecked);
        privateChat.setChecked(false);
        rights.findViewById(R.id.dialog_layout_button_right).performClick();
        waitFor("no more private chat", () -> !conference().getMeetingChatRights().isPrivateChatAllowed());

        // A freshly opened popup reads the rights back from the server: private chat off, public
        // still on.
        ANWPopupActivity again = popup(R.id.dialog_conference);
        waitFor("the rights of the server", () -> !((CheckBox) again.findViewById(R.id.checkBoxPrivateMessages)).isChecked()
                && ((CheckBox) again.findViewById(R.id.checkBoxPublicMessages)).isChecked());
        ((CheckBox) again.findViewById(R.id.checkBoxPrivateMessages)).setChecked(true);
        again.findViewById(R.id.dialog_layout_button_right).performClick();
        waitFor("private chat again", () -> conference().getMeetingChatRights().isPrivateChatAllowed());
    }

    @Test
    public void savesTheSettings() throws Exception {
        ANWPopupActivity settings = popup(R.id.dialog_settings);
        EditText stun = settings.findViewById(R.id.dialog_settings_stunUrl_edit);
        // The field opens with the stored STUN URL. Saving stores the new one and finishes the
        // popup in the same click, so no waiting is needed.
        assertEquals(SharedPreferencesController.getInstance().getStunServerUrl(settings), stun.getText().toString());
        stun.setText("stun.example:3478");
        settings.findViewById(R.id.dialog_layout_button_right).performClick();
        assertEquals("stun.example:3478", SharedPreferencesController.getInstance().getStunServerUrl(settings));
        assertTrue(settings.isFinishing());
    }
}
