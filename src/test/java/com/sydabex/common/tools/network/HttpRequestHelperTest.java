/*
 * Sends requests through HttpRequestHelper in two ways: a controller call, as the app makes it,
 * and a direct form post. Each test first calls StandInServer.use. Answers arrive through
 * callbacks on the main looper, so await runs that looper until one of the two slots in answer is
 * set. Slot 0 takes a success result and slot 1 a failure.
 */
package com.sydabex.common.tools.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sydabex.StandInServer;
import com.sydabex.common.controllers.MWPController;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.models.DDIPhoneNumber.DDIPhoneNumber;
import com.sydabex.common.tools.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** CommonUrlRequests through HttpRequestHelper, as the controllers use it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Index 0 holds the success result; index 1 holds the failure's Throwable or a marker string.
     * JUnit builds a new instance for each test, so both start null.
     */
    private final Object[] answer = new Object[2];

    @Before
    public void server() throws Exception {
        StandInServer.use(app);
    }

    /**
     * Each pass runs 50 ms of main looper work, which delivers posted callbacks. After 20 s it
     * returns without failing, leaving both slots null, so the test's own assertions fail instead.
     */
    private void await() {
        long end = System.currentTimeMillis() + 20000;
        while (answer[0] == null && answer[1] == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    private final Utils.Callback callback = new Utils.Callback() {
        @Override
        public void execute(Object result) {
            answer[0] = result;
        }

        @Override
        public void failed(Object result, Throwable e) {
            // A failure without a Throwable still fills slot 1, so await stops.
            answer[1] = e != null ? e : "failed";
        }
    };

    @Test
    public void aGetBringsTheConferenceDialInNumbers() {
        // The settings singleton is shared in the process; confRef is set before the list request
        // is made.
        SettingsController.getInstance().settings.confRef = "1001001";
        MWPController.getInstance().getDDIPhoneNumberList(app, callback);
        await();
        List<?> numbers = (List<?>) answer[0];
        // The list needs more than one number, and its first entry must be a GB number of type
        // GEO.
        assertTrue(numbers.size() > 1);
        DDIPhoneNumber first = (DDIPhoneNumber) numbers.get(0);
        assertEquals("GB", first.getCountryCode());
        assertEquals("GEO", first.getType());
    }

    @Test
    public void aFormPostOfAnUnknownSessionIsRefusedWithItsStatus() {
        final int[] status = new int[1];
        Map<String, String> form = new HashMap<>();
        form.put("action", "1");
        // The space and the ampersand must be form-encoded; a raw '&' would split the value into
        // another field.
        form.put("param", "hello & bye");
        new HttpRequestHelper().postAsync("https://localhost/docShare_Action.aspx", form, new HttpRequestHelper.Callbacks() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
                answer[0] = statusCode;
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] responseBody, Throwable error) {
                status[0] = statusCode;
                answer[1] = error == null ? "refused" : error;
            }
        });
        await();
        // onSuccess must not run. The status passed to onFailure must be an HTTP error, and
        // answer[1] serves as the assertion message so that a failing check shows the error.
        assertNull(answer[0]);
        assertTrue(String.valueOf(answer[1]), status[0] >= 400);
    }
}
