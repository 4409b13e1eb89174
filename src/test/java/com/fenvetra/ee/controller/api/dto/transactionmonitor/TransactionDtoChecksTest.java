/*
 * Checks which values count as defaults, and that resolved calls returned to their pool are handed
 * out again with their earlier fields replaced, until a cache reset drops the pooled instance.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.constants.CallType;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class TransactionDtoChecksTest {

    @Test
    public void defaultsAreNullZeroFalseAndEmpty() {
        // Defaults are null, a zero of any boxed numeric type, false, the empty string, an empty
        // array and an empty collection.
        for (Object value : new Object[]{null, 0, 0L, 0.0, false, "", new long[0], Collections.emptyList()}) {
            assertTrue(String.valueOf(value), TransactionDtoChecks.isDefault(value));
        }
        // A non-zero, true, non-empty or enum value is never default; an array holding 0 still
        // counts as non-empty.
        for (Object value : new Object[]{1, -2L, 0.5, true, "x", new long[]{0}, Collections.singleton(0), CallType.POJO}) {
            assertFalse(String.valueOf(value), TransactionDtoChecks.isDefault(value));
        }
    }

    @Test
    public void recycledCallsComeBackCleared() {
        // Prefix, class, separator and method join into cf:Shop.buy.
        ResolvedCall call = ResolvedCallFactory.createWithPrefix("cf:", "Shop", ".", "buy", CallType.COLD_FUSION_FUNCTION);
        assertEquals("cf:Shop.buy", call.toString());
        ResolvedCallPool.recycle(call);
        ResolvedCall reused = ResolvedCallFactory.createForName("index.cfm", CallType.COLD_FUSION_SCRIPT);
        // The factory hands back the recycled object, so its type and name must be fully replaced.
        assertSame(call, reused);
        assertEquals(CallType.COLD_FUSION_SCRIPT, reused.getCallType());
        assertEquals("index.cfm", reused.toString());
        TransactionDtoCache.reset();
        // After the reset the pool no longer holds that object, so a new instance is made.
        assertNotSame(reused, ResolvedCallFactory.createWithLabel("label", "name", CallType.POJO));
    }
}
