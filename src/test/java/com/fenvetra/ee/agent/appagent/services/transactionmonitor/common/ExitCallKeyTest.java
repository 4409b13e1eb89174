/*
 * Checks ExitCallKey equality for a key built from a type and a name with a tag set, and for keys
 * built from ExitCallInfo.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;

import org.junit.Test;

public class ExitCallKeyTest {

    @Test
    public void keysThatDifferInTagOrExitCallInfoAreNotEqual() {
        // Built from a type and a name, then tagged.
        ExitCallKey tagged = new ExitCallKey("DB", "orders");
        tagged.setTag("primary");
        ExitCallKey byInfo = new ExitCallKey(new ExitCallInfo(TransactionExitPointType.HTTP, Collections.singletonMap("HOST", "shop")));

        // The tagged key is compared with an untagged key whose type string is lower case; the two
        // must not be equal.
        assertNotEquals(tagged, new ExitCallKey("db", "orders"));
        assertNotEquals(byInfo, new ExitCallKey("db", "orders"));
        // Two keys built from equal ExitCallInfo values must be equal.
        assertEquals(byInfo, new ExitCallKey(new ExitCallInfo(TransactionExitPointType.HTTP, Collections.singletonMap("HOST", "shop"))));
    }
}
