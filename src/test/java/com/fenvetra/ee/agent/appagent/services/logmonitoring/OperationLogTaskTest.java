/*
 * Each test submits log-level operations to a LogLevelManager and drives OperationLogTask by
 * calling run itself. Real sleeps carry the clock past each operation's timeout. One operation
 * sets its logger's level, keeps it while its time lasts, then restores the earlier level and
 * records SUCCESSFUL. A second operation submitted meanwhile starts only on the run after the
 * first ends.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.Operation;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

import org.junit.Test;

/**
 * Log-level operations: each sets a logger's level for its time, then the task restores the earlier
 * level and the operation succeeds; an operation queued meanwhile waits for the running one.
 */
public class OperationLogTaskTest {

    /**
     * The key serves as both the operation's id and the status key that tests look up; the start
     * time is now, so the timeout counts from creation.
     */
    private static Operation levelOperation(String logger, Level level, long timeoutMillis, long key) {
        Operation operation = new Operation(key, System.currentTimeMillis(), timeoutMillis, null, key);
        operation.setTraceName(logger);
        operation.setLogLevel(level);
        return operation;
    }

    @Test
    public void aLogLevelOperationSetsTheLevelForItsTimeThenRestoresItAndSucceeds() throws Exception {
        Logger orders = Logger.getLogger("com.fenvetra.example.orders");
        // A known earlier level, so the test can check that it is restored.
        orders.setLevel(Level.WARN);
        LogLevelManager manager = new LogLevelManager();
        OperationLogTask task = new OperationLogTask(manager);
        manager.submit(levelOperation(orders.getName(), Level.DEBUG, 300, 42L));

        task.run();
        assertEquals(Level.DEBUG, orders.getLevel());
        task.run();
        assertEquals("still within its time", Level.DEBUG, orders.getLevel());
        // Until the operation ends, the manager holds no status for it.
        assertNull(LogLevelManager.getOperationStatuses(manager).get(42L));

        // 350 ms exceeds the 300 ms timeout, so this run ends the operation.
        Thread.sleep(350);
        task.run();
        assertEquals(Level.WARN, orders.getLevel());
        assertEquals(AppAgentOperationStatus.SUCCESSFUL, LogLevelManager.getOperationStatuses(manager).get(42L));
    }

    @Test
    public void anOperationQueuedWhileAnotherRunsStartsWhenThatOneEnds() throws Exception {
        Logger stock = Logger.getLogger("com.fenvetra.example.stock");
        Logger billing = Logger.getLogger("com.fenvetra.example.billing");
        stock.setLevel(Level.INFO);
        billing.setLevel(Level.INFO);
        LogLevelManager manager = new LogLevelManager();
        OperationLogTask task = new OperationLogTask(manager);
        manager.submit(levelOperation(stock.getName(), Level.TRACE, 200, 1L));
        // A 60 s timeout keeps billing's level in effect for the rest of the test.
        manager.submit(levelOperation(billing.getName(), Level.TRACE, 60000, 2L));

        task.run();
        assertEquals(Level.TRACE, stock.getLevel());
        assertEquals("waits", Level.INFO, billing.getLevel());

        // 250 ms is past stock's 200 ms, so this run restores stock and starts billing in the same
        // call.
        Thread.sleep(250);
        task.run();
        assertEquals(Level.INFO, stock.getLevel());
        assertEquals(Level.TRACE, billing.getLevel());
        manager.stop();
    }
}
