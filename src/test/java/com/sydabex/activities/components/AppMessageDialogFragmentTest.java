/*
 * Checks that the OK and Cancel buttons of the popup each run their own action before the close
 * callback, and that the popup is then removed from its host. The setup builds a host activity,
 * creates the popup, records the name of each callback in calls and shows the popup.
 */
package com.sydabex.activities.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;

import com.sydabex.FragmentActivityBase;
import com.sydabex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A popup with OK and Cancel, as the permission and consent screens show it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppMessageDialogFragmentTest {

    /** The app's screens that show popups are FragmentActivityBase subclasses. */
    public static class Host extends FragmentActivityBase {}

    private final List<String> calls = new ArrayList<>();
    private AppMessageDialogFragment popup;

    @Before
    public void showPopup() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        popup = AppMessageDialogFragment.createPopupMessage(host, "Permissions", "Needed", true);
        popup.setOkButtonText("Go");
        popup.setOkClicked(() -> calls.add("ok"));
        popup.setCancelClicked(() -> calls.add("cancel"));
        // Each action only appends its own name, so the list shows exactly which callbacks ran and
        // in what order.
        popup.setCallback(() -> calls.add("closed"));
        popup.show();
        // show() only schedules the fragment transaction, and idling the main looper runs it, so
        // the dialog exists and is showing when it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.getDialog().isShowing());
    }

    @Test
    public void okRunsItsActionThenClosesThePopup() {
        Button ok = popup.getView().findViewById(R.id.app_message_ok);
        // The label is "Go" because setOkButtonText replaced the default text.
        assertEquals("Go", ok.getText().toString());
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The button's own action comes before the close callback, and isAdded being false means
        // the fragment was dismissed.
        assertEquals(Arrays.asList("ok", "closed"), calls);
        assertFalse(popup.isAdded());
    }

    @Test
    public void cancelRunsItsActionThenClosesThePopup() {
        popup.getView().findViewById(R.id.app_message_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("cancel", "closed"), calls);
        assertFalse(popup.isAdded());
    }
}
