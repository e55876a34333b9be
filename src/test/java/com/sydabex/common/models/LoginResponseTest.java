/*
 * Checks that LoginResponse and LoginWaitModerator turn the JSON text of a login answer into
 * public fields, whether those fields sit at the top level or inside a "d" object. Flags missing
 * from the JSON must read as false. Text that is not JSON must make the constructor throw
 * JSONException.
 */
package com.sydabex.common.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginResponseTest {

    @Test
    public void loggedAnswerInItsPageMethodWrapper() throws Exception {
        // The fields sit inside "d". A JSON null for OTMCode must come back as a Java null, not as
        // the text "null", as the later assertNull requires.
        LoginResponse answer = new LoginResponse("{\"d\":{\"Logged\":true,\"IsNVS\":true,\"SecurityKey\":\"k1\","
                + "\"ConferenceRef\":\"1001\",\"PinCode\":\"1234\",\"OTMCode\":null,\"urlRedirectElements\":{\"Host\":null}}}");
        assertTrue(answer.Logged);
        assertTrue(answer.IsNVS);
        assertEquals("k1", answer.SecurityKey);
        assertEquals("1001", answer.ConferenceRef);
        assertNull(answer.OTMCode);
        // Neither flag is in the JSON, so both must default to false; the || fails the test if
        // either is true.
        assertFalse(answer.AwaitModerator || answer.LoginError);
    }

    @Test
    public void awaitErrorAndRedirectAnswers() throws Exception {
        // This flag is at the top level, with no "d" wrapper, so the parser must accept both
        // shapes.
        assertTrue(new LoginResponse("{\"AwaitModerator\":true}").AwaitModerator);
        LoginResponse error = new LoginResponse("{\"d\":{\"LoginError\":true,\"ErrorMessage\":\"Wrong PIN<br>\"}}");
        assertTrue(error.LoginError);
        // The message is kept as received, markup and all.
        assertEquals("Wrong PIN<br>", error.ErrorMessage);
        LoginResponse redirect = new LoginResponse("{\"d\":{\"RedirectionRequiredForZeusOrUrlBranding\":true,\"urlRedirectElements\":{\"Host\":\"other.example\"}}}");
        // urlRedirectElements becomes a nested object whose Host is read from the inner JSON.
        assertEquals("other.example", redirect.urlRedirectElements.Host);
    }

    @Test
    public void waitingForTheModerator() throws Exception {
        LoginWaitModerator waiting = new LoginWaitModerator("{\"d\":{\"ErrorStatus\":false,\"ModeratorIsArrived\":false}}");
        assertFalse(waiting.ModeratorIsArrived || waiting.ErrorStatus);
        assertTrue(new LoginWaitModerator("{\"d\":{\"ModeratorIsArrived\":true}}").ModeratorIsArrived);
        // An unwrapped answer again, this time for LoginWaitModerator.
        assertEquals("gone", new LoginWaitModerator("{\"ErrorStatus\":true,\"ErrorMessage\":\"gone\"}").ErrorMessage);
    }

    /**
     * A body that is not JSON, such as an HTML error page, must throw rather than yield a response
     * whose fields are all defaults.
     */
    @Test(expected = JSONException.class)
    public void aPageThatIsNotJsonThrows() throws Exception {
        new LoginResponse("<html>Server Error</html>");
    }
}
