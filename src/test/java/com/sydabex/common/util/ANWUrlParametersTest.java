/*
 * Puts name/value pairs into a string with ANWUrlParameters.toCryptedString, carries it as the P
 * query parameter of a link, and reads the pairs back. Text that is not such a string must be
 * refused with UnsupportedEncodingException.
 */
package com.sydabex.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.UnsupportedEncodingException;

@RunWith(RobolectricTestRunner.class)
public class ANWUrlParametersTest {

    @Test
    public void anInvitationLinkGivesBackItsPairs() throws Exception {
        // Names and values alternate. The null value and the value with a space, '&' and '=' test
        // that encoding keeps them apart.
        String P = ANWUrlParameters.toCryptedString(new String[]{"Conference", "ref 42&x=1", "PIN", "9876", "OTMCode", null, "ANDS", "2.0"});
        // as DispatcherActivity reads a tapped link
        Uri link = Uri.parse("https://localhost/?P=" + P);
        // getQueryParameter decodes the query, so the string must survive URL parsing unchanged.
        ANWUrlParameters parameters = new ANWUrlParameters(link.getQueryParameter("P"));
        assertEquals("ref 42&x=1", parameters.getValue("Conference"));
        assertEquals("9876", parameters.getValue("PIN"));
        // A null value comes back as "", while a name that was never put in gives null.
        assertEquals("", parameters.getValue("OTMCode"));
        assertEquals("2.0", parameters.getValue("ANDS"));
        assertNull(parameters.getValue("WebLogin"));
    }

    @Test
    public void aParameterThatIsNotALinkIsRefused() {
        try {
            // A string that cannot be read must throw, not give an object with no pairs.
            new ANWUrlParameters("not*base64!");
            fail("garbage was read as a link");
        } catch (UnsupportedEncodingException expected) {
            // refused
        }
    }
}
