/*
 * Checks that exit-call keys compare by exit type and property contents, that constant names and
 * lookups by name work on the exit-point type, and which exit types count as high-volume,
 * detail-collecting or database ones.
 */
package com.fenvetra.ee.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.AgentUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ConstantKeysTest {

    @Test
    public void exitCallsWithTheSameTypeAndPropertiesAreOneBackend() {
        Map<String, String> props = new HashMap<>();
        props.put("host", "db1");
        ExitCallInfo a = new ExitCallInfo(TransactionExitPointType.JDBC, props);
        // A separate copy of the map, so equality and hash must come from contents, not identity.
        ExitCallInfo b = new ExitCallInfo(TransactionExitPointType.JDBC, new HashMap<>(props));
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // The same properties with another type make a different backend.
        assertFalse(a.equals(new ExitCallInfo(TransactionExitPointType.HTTP, props)));
    }

    @Test
    public void namesAndLookupsOfConstants() {
        assertEquals("JDBC", ConstantKeys.nameOf(TransactionExitPointType.JDBC, TransactionExitPointType.JDBC));
        assertEquals(TransactionExitPointType.HTTP, ConstantKeys.toEnum(TransactionExitPointType.class, "HTTP"));
        // An unknown name gives null rather than an exception.
        assertNull(ConstantKeys.toEnum(TransactionExitPointType.class, "NOPE"));
    }

    @Test
    public void highVolumeAndDatabaseExitPoints() {
        // JDBC is high-volume and CACHE collects details, while HTTP is not high-volume.
        assertTrue(AgentFlags.isHighVolumeType(TransactionExitPointType.JDBC));
        assertTrue(AgentFlags.collectsDetails(TransactionExitPointType.CACHE));
        assertFalse(AgentFlags.isHighVolumeType(TransactionExitPointType.HTTP));
        assertTrue(AgentUtils.isDatabaseExitPoint(TransactionExitPointType.DB));
        // DB is a database exit point but CACHE is not.
        assertFalse(AgentUtils.isDatabaseExitPoint(TransactionExitPointType.CACHE));
    }
}
