/*
 * Checks that EUMContext.addSnapshotData accepts a value scoped to snapshots only while the
 * current thread's transaction has snapshots active, and returns false otherwise. The transaction
 * is started on the shared TransactionMonitor for this thread. The After method resets that thread
 * state so the transaction cannot leak into another test.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import org.junit.After;
import org.junit.Test;

import java.lang.reflect.ParameterizedType;
import java.util.Collections;
import java.util.Set;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Data that the application adds for snapshots alone is kept with the running transaction while its snapshots
 * are taken, and refused while they are not.
 */
public class EUMContextTest {
    private final TransactionMonitor monitor = TransactionMonitorAgentService.getTransactionMonitor();

    @After
    public void dropTransaction() {
        monitor.resetThreadState();
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void snapshotDataIsKeptOnlyWhileSnapshotsAreTaken() throws Exception {
        // the snapshots scope of the data-scope type that addSnapshotData declares
        Class scopeType = (Class) ((ParameterizedType) EUMContext.class.getMethod("addSnapshotData",
                String.class, Object.class, Set.class).getGenericParameterTypes()[2]).getActualTypeArguments()[0];
        // The scope type is reached through the generic Set parameter, so the test never names it;
        // Enum.valueOf throws if it has no SNAPSHOTS constant.
        Set snapshotsOnly = Collections.singleton(Enum.valueOf(scopeType, "SNAPSHOTS"));
        TransactionContext businessTransaction = new TransactionContext(1, TransactionEntryPointType.POJO, "orders", null);
        monitor.startTransaction(businessTransaction);
        // Built with null arguments; the transaction it consults is the one started on this thread
        // just above.
        EUMContext reporter = new EUMContext(null, null);

        businessTransaction.setSnapshotActive(true);
        assertTrue(reporter.addSnapshotData("order", "42", snapshotsOnly));
        businessTransaction.setSnapshotActive(false);
        assertFalse(reporter.addSnapshotData("order", "43", snapshotsOnly));
    }
}
