/*
 * Exercises Utils helpers as plain JUnit. cleanData removes line breaks, and regexPattern gives a
 * matcher, or null for a bad pattern or null input. The formatters split codes with a non-breaking
 * space, and isEmpty treats only null and "" as empty.
 */
package com.sydabex.common.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.regex.Matcher;

public class UtilsTest {

    @Test
    public void regexPatternMatchesPulledTextAndRefusesWhatItCannotRun() {
        StringBuffer pulled = new StringBuffer(Utils.cleanData("p.peek.nextscriptset=12;\r\nsPC(1, '12#');\n"));
        // Both "\r\n" and "\n" are removed, so the two statements run together on one line.
        assertEquals("p.peek.nextscriptset=12;sPC(1, '12#');", pulled.toString());
        Matcher m = Utils.regexPattern("^p.peek.nextscriptset=(\\d+);", pulled);
        assertTrue(m.find());
        assertEquals("12", m.group(1));
        // ^ anchors at the start of the whole buffer, not at each statement, so the sPC in the
        // middle finds nothing.
        assertFalse(Utils.regexPattern("^sPC", pulled).find());
        // An invalid pattern yields null instead of throwing.
        assertNull(Utils.regexPattern("^(unclosed", pulled));
        assertNull(Utils.regexPattern("^x", null));
    }

    @Test
    public void codesAreGroupedForDisplay() {
        assertEquals("1234\u00A05678", Utils.formatPinCode("12345678"));
        // The trailing '#' is dropped before grouping, so six characters give 3 + 2 digits.
        assertEquals("123\u00A045", Utils.formatPairingCode("12345#"));
        assertEquals("", Utils.formatPinCode(null));
        // A single space is not empty.
        assertTrue(Utils.isEmpty("") && Utils.isEmpty(null) && !Utils.isEmpty(" "));
    }
}
