/*
 * Checks that a correlation value yields its trailing number, that a backend id loses its braces
 * and surrounding spaces, and that tag text becomes name-value pairs.
 */
package com.fenvetra.protocol;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.tags.TagParser;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class CorrelationIdParserTest {

    @Test
    public void sequenceIsTheTrailingNumber() {
        assertEquals("42", CorrelationIdParser.parseSequence("ap_seq:42"));
        assertEquals("", CorrelationIdParser.parseSequence("no-number-"));
    }

    @Test
    public void backendIdLosesItsBraces() {
        assertEquals("1234", BackendIdUtil.extractId("{1234}"));
        assertEquals("1234", BackendIdUtil.extractId(" 1234 "));
    }

    @Test
    public void tagsAreNameValuePairs() {
        assertArrayEquals(new NameValuePair[]{new NameValuePair("env", "prod"), new NameValuePair("zone", "")},
                TagParser.parse("env = prod,zone,,"));
        // null text gives the shared empty array.
        assertArrayEquals(NameValuePair.EMPTY_NAME_VALUE_PAIR_ARRAY, TagParser.parse(null));
    }
}
