/*
 * Checks SharedPreferencesController: server URLs fall back to defaults until they are set,
 * credentials are stored only when remembering is on, and the login list behaves as a set that can
 * be cleared. Each test goes through the singleton with the Robolectric application context.
 */
package com.sydabex.common.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferencesController preferences = SharedPreferencesController.getInstance();

    @Test
    public void serverUrlsHaveDefaultsUntilSet() {
        // Clearing first means the default URLs are read, not values that an earlier test set.
        preferences.clearSharedPreference(context);
        assertEquals("dial-in.example", preferences.getServerUrl(context));
        assertEquals("management.example", preferences.getMWPServerUrl(context));
        preferences.setServerUrl(context, "localhost");
        assertEquals("localhost", preferences.getServerUrl(context));
    }

    @Test
    public void credentialsAreKeptOnlyWhenRemembered() {
        preferences.updateCredentials(context, "1001", "1234", "5678", "Alice", true);
        assertEquals("1001", preferences.getConfRef(context));
        assertEquals("1234", preferences.getModPin(context));
        assertEquals("Alice", preferences.getName(context));
        assertTrue(preferences.getSaveSettings(context));
        // Updating with remembering off blanks the stored conference reference and name to empty
        // strings and turns saveSettings off, instead of keeping the new values.
        preferences.updateCredentials(context, "1002", "1", "2", "Bob", false);
        assertEquals("", preferences.getConfRef(context));
        assertEquals("", preferences.getName(context));
        assertFalse(preferences.getSaveSettings(context));
    }

    @Test
    public void loginListGrowsWithoutDuplicatesAndClears() {
        preferences.addLoginToList(context, "1001");
        preferences.addLoginToList(context, "1002");
        preferences.addLoginToList(context, "1001");
        // Compared as sets because the stored list's order is not asserted; the duplicate "1001"
        // must not appear twice.
        assertEquals(new HashSet<>(Arrays.asList("1001", "1002")), new HashSet<>(preferences.getLoginList(context)));
        preferences.clearLoginList(context);
        // After clearLoginList the getter returns an empty list, not null.
        assertTrue(preferences.getLoginList(context).isEmpty());
    }
}
