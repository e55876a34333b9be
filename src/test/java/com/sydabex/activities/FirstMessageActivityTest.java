/*
 * Checks the privacy consent popup at the first launch. Accepting it stores the agreement and
 * opens the login screen, and later launches then open the login screen straight away. Refusing it
 * returns to the home screen and stores no agreement. The preferences are cleared before each
 * test, so the popup always shows.
 */
package com.sydabex.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sydabex.StandInServer;
import com.sydabex.common.controllers.SharedPreferencesController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.device.Device;

/** The start of the app: the privacy consent, then the login screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FirstMessageActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Device phone;

    @Before
    public void switchOn() throws Exception {
        SharedPreferencesController.getInstance().clearSharedPreference(app);
        StandInServer.use(app);
        phone = Device.switchedOn();
    }

    @After
    public void switchOff() {
        phone.switchOff();
    }

    @Test
    public void consentAcceptedOpensTheLoginAndIsKept() throws Exception {
        // The consent popup comes first, before any other screen.
        assertTrue(phone.does("launch").contains("app_message_ok"));
        assertTrue(phone.does("tap app_message_ok").contains("[activity com.sydabex.login.LoginActivity]"));
        assertTrue(SharedPreferencesController.getInstance().getGDPRAgreement(app));
        // The second launch opens the login screen directly, which shows that the stored agreement
        // is read at start.
        phone.does("back");
        assertTrue(phone.does("launch").contains("[activity com.sydabex.login.LoginActivity]"));
    }

    @Test
    public void consentRefusedClosesTheApp() throws Exception {
        phone.does("launch");
        assertTrue(phone.does("tap app_message_cancel").contains("home screen"));
        assertFalse(SharedPreferencesController.getInstance().getGDPRAgreement(app));
    }
}
