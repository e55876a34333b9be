/*
 * Opens one dialog per test on a bare Screen, works its views, then checks what it handed on:
 * either a settings value or an action that came back through the failed-action callback. setUp
 * starts the main service and points the settings and VisionHttpClient at the same address. It
 * then creates a conference, adds the recording listener and feeds users 1001 and 2001 through the
 * event parser. The actions list holds each failed action as code:params, and the tests poll it
 * with waitFor.
 */
package com.sydabex.vision.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.sydabex.common.adapters.CountryListAdapter;
import com.sydabex.common.controllers.Constants;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.DialogFragmentBase;
import com.sydabex.vision.activities.FragmentActivityBase;
import com.sydabex.vision.activities.fragments.dialogs.AudioSettingsDialogFragment;
import com.sydabex.vision.activities.fragments.dialogs.DialOutDialogFragment;
import com.sydabex.vision.activities.fragments.dialogs.InviteByPhoneDialogFragment;
import com.sydabex.vision.controllers.VisionServerCommandsController.ActionCode;
import com.sydabex.vision.service.IMainServiceListenerBase;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.eventListeners.IServerCommandsListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each dialog of the vision screens, opened on a vision screen as the lobby and the conference
 * screen open them, hands its action to its controller; the actions reach the server link, whose
 * host here refuses the connection, so each comes back as a failed action with what it posted.
 */
@RunWith(RobolectricTestRunner.class)
public class VisionDialogsTest {

    /** A vision screen that hosts the dialogs. */
    public static class Screen extends FragmentActivityBase {
    }

    /** "action:param,param2..." of each action that reached the server link. */
    private final List<String> actions = new CopyOnWriteArrayList<>();
    /**
     * Built fresh in setUp after the users exist, so dialogs that look up user 2001 find him.
     */
    private Screen screen;

    @Before
    public void setUp() throws Exception {
        MainServiceController controller = MainServiceController.getInstance();
        controller.initController(RuntimeEnvironment.getApplication(), null);
        // The service must be running before its instance is passed to createConference below.
        waitFor(controller::isServiceRunning);
        SettingsController.getInstance().settings.urlServer = "127.0.0.1:1";
        SettingsController.getInstance().settings.partPIN = "1234";
        // The settings and the HTTP client get the same address, so every action posted fails and
        // is recorded.
        VisionHttpClient.HTTP_CLIENT.setServerAddress("127.0.0.1:1");
        VisionConferenceController.getInstance().createConference(controller.getServiceInstance(), true, null);
        // Added after the conference exists and before any action, so it sees every failed action
        // of the test.
        controller.addServiceListener(listener());
        // Two iUW events add Ann as 1001 and Bob as 2001; the wait below holds until 2001 is known
        // as a web user.
        VisionEventParserManager.getInstance().enqueueData("iUW('1001','Ann',0,true,'2024-01-02-10-11-12','');"
                + "iUW('2001','Bob',1,false,'2024-01-02-10-11-12','');lpm(false);");
        waitFor(() -> VisionConferenceController.getInstance().getWebUserWithId("2001") != null);
        screen = Robolectric.buildActivity(Screen.class).setup().get();
    }

    @Test
    public void renameSendsTheNewNameOfTheParticipant() throws Exception {
        DialogFragmentBase dialog = screen.showRenameDialogFragment("2001");
        View view = shown(dialog);
        assertEquals("Bob", ((EditText) view.findViewById(R.id.vision_rename_name)).getText().toString());

        ((EditText) view.findViewById(R.id.vision_rename_name)).setText("Robert");
        view.findViewById(R.id.vision_rename_ok).performClick();

        // The listener formats this as <code>:2001,Robert, the user id followed by the new name.
        waitFor(() -> actions.contains(ActionCode.ACTION_RENAMEUSER.getValue() + ":2001,Robert"));
        // Runs pending main-thread work before the local name and the dialog state are read.
        ShadowLooper.idleMainLooper();
        assertEquals("Robert", VisionConferenceController.getInstance().getWebUserWithId("2001").getUserName());
        assertFalse(screen.haveDialogFragment());
    }

    @Test
    public void dialOutRefusesAnEmptyNumberAndCallsTheNumberTypedWithItsCountry() throws Exception {
        // Stores FR with prefix +33 as the last called country, which the dialog must preselect.
        SharedPreferencesController.getInstance().setCalledNumber(RuntimeEnvironment.getApplication(), "FR", "", "+33");
        DialogFragmentBase dialog = screen.showDialogFragment(DialOutDialogFragment.class);
        View view = shown(dialog);
        EditText number = view.findViewById(R.id.vision_component_dial_out_phone);
        assertEquals("FR", ((CountryListAdapter) ((Spinner) view.findViewById(R.id.vision_component_dial_out_country)).getAdapter())
                .getItem(((Spinner) view.findViewById(R.id.vision_component_dial_out_country)).getSelectedItemPosition()).getCountryCode());

        // With the field empty, the click must set an error on it and keep the dialog open.
        view.findViewById(R.id.vision_dial_out_call).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(number.getError());
        assertTrue(screen.haveDialogFragment());

        number.setText("6 12 34 56 78");
        view.findViewById(R.id.vision_dial_out_call).performClick();
        // Typed as 6 12 34 56 78 with prefix +33, the number must post as +33612345678, with the
        // spaces dropped and the prefix put in front.
        waitFor(() -> actions.contains(ActionCode.ACTION_CALLMEBACK.getValue() + ":+33612345678"));
        // The empty first click must not have posted the bare prefix.
        assertFalse(actions.contains(ActionCode.ACTION_CALLMEBACK.getValue() + ":+33"));
    }

    @Test
    public void audioSettingsChooseTheAudioMode() throws Exception {
        SettingsController.getInstance().settings.audioMode = Constants.AudioMode.VOIP;
        DialogFragmentBase dialog = screen.showDialogFragment(AudioSettingsDialogFragment.class);
        // A one-element array lets the lambda set it; it must turn true when the choice closes the
        // dialog.
        final boolean[] dismissed = {false};
        dialog.setOnDismissListener(d -> dismissed[0] = true);
        View view = shown(dialog);
        assertTrue(view.findViewById(R.id.vision_audio_settings_voip).isSelected());

        view.findViewById(R.id.vision_audio_settings_dialin).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Constants.AudioMode.DIALIN, SettingsController.getInstance().settings.audioMode);
        assertTrue(dismissed[0]);
    }

    @Test
    public void inviteByPhoneSendsTheInvitation() throws Exception {
        // GB with +44 as the last called country gives the prefix that is joined to the typed
        // number.
        SharedPreferencesController.getInstance().setCalledNumber(RuntimeEnvironment.getApplication(), "GB", "", "+44");
        View view = shown(screen.showDialogFragment(InviteByPhoneDialogFragment.class));
        ((EditText) view.findViewById(R.id.vision_component_dial_out_phone)).setText("7700900123");
        ((EditText) view.findViewById(R.id.vision_phonenumber_name_edittext)).setText("Carol");
        ((CheckBox) view.findViewById(R.id.vision_phone_number_to_invite_moderator_checkbox)).setChecked(true);

        view.findViewById(R.id.vision_phone_number_invite_button).performClick();

        // Expected params are +447700900123, the name Carol, and 0 as the third value.
        waitFor(() -> actions.contains(ActionCode.ACTION_DIALUSERFROMADDRESSBOOK.getValue() + ":+447700900123,Carol,0"));
    }

    private View shown(DialogFragmentBase dialog) {
        assertNotNull(dialog);
        // Showing is a fragment transaction, so the looper must run before getView is non-null.
        ShadowLooper.idleMainLooper();
        assertNotNull(dialog.getView());
        return dialog.getView();
    }

    /** Records the actions that reached the server link. */
    private IMainServiceListenerBase listener() {
        return (IMainServiceListenerBase) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{IServerCommandsListener.class},
                (proxy, method, args) -> {
                    // Object methods are answered first, as in any proxy handler; every other
                    // callback except the failed action is ignored.
                    switch (method.getName()) {
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return "listener";
                        case "onServerCommandActionOnFailedPreCall":
                            // The Bundle is the second argument. Its param entry holds the posted
                            // values as an Object[] that may be null, giving just code: in that
                            // case.
                            Bundle data = (Bundle) args[1];
                            Object[] params = (Object[]) data.get("param");
                            StringBuilder action = new StringBuilder(data.get("actionCode") + ":");
                            for (int i = 0; params != null && i < params.length; i++) {
                                action.append(i > 0 ? "," : "").append(params[i]);
                            }
                            actions.add(action.toString());
                            return null;
                    }
                    return null;
                });
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for up to 10000 ms, running the main looper between tries; on timeout it fails the
        // test with an AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
