/*
 * Checks ExitCallInfo equality: two infos are equal when their exit point type and identifying
 * properties match, whatever their display names. The second test checks how properties are
 * normalised: an empty value is dropped and a semicolon becomes an underscore.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ExitCallInfoTest {

    /**
     * Reads its arguments as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
     * on the last key.
     */
    private static Map<String, String> props(String... keyValues) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    public void aBackendIsKnownByItsTypeAndIdentifyingPropertiesNotItsDisplayName() {
        // The same two properties put in the opposite order, so equality must not depend on the
        // order in which entries went into the map.
        ExitCallInfo first = new ExitCallInfo(TransactionExitPointType.HTTP, props("HOST", "shop", "PORT", "8080"));
        ExitCallInfo second = new ExitCallInfo(TransactionExitPointType.HTTP, props("PORT", "8080", "HOST", "shop"));
        // The display names differ, yet the equals and hashCode checks below must still pass.
        first.setDisplayName("shop:8080");
        second.setDisplayName("another name");

        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());
        // The same host with a different port is another backend.
        assertNotEquals(first, new ExitCallInfo(TransactionExitPointType.HTTP, props("HOST", "shop", "PORT", "9090")));
        // The same properties with another exit point type are not equal either.
        assertNotEquals(first, new ExitCallInfo(TransactionExitPointType.NOSQL, props("HOST", "shop", "PORT", "8080")));
    }

    @Test
    public void emptyPropertiesAreDroppedAndSemicolonsReplacedInTheIdentity() {
        // "a;b" becomes "a_b", and QUERY, being empty, is left out, so this equals an info that
        // only has URL=a_b.
        ExitCallInfo raw = new ExitCallInfo(TransactionExitPointType.HTTP, props("URL", "a;b", "QUERY", ""));
        ExitCallInfo clean = new ExitCallInfo(TransactionExitPointType.HTTP, props("URL", "a_b"));

        assertEquals(clean, raw);
        // The identifying properties returned afterwards are the normalised ones.
        assertEquals(props("URL", "a_b"), raw.getIdentifyingProperties());
    }
}
