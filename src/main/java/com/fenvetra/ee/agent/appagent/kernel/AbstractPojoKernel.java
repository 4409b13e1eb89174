/*
 * Extends the kernel delegate for plain Java applications with a single entry point handler. A
 * POJO transaction monitor service, built on the shared transaction monitor, fills the POJO slot
 * of the entry point array. The exit point array and map stay as given.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoTransactionMonitorService;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.javaspecific.BoundedMap;

/**
 * The kernel delegate of plain Java applications and of the programs that host other agents.
 */
public abstract class AbstractPojoKernel extends KernelDelegate {
    @Override
    public void applyTransactionDefinitions(EntryPointDelegate[] entryPointDelegates, TransactionMonitorComponent[] exitPointDelegates,
                                            BoundedMap<String, TransactionMonitorComponent> exitPointDelegatesForTypes, TransactionMonitor services) {
        // The slot is the POJO type's ordinal, so the array must be at least that long; any
        // handler already there is replaced.
        entryPointDelegates[TransactionEntryPointType.POJO.ordinal()] = new PojoTransactionMonitorService(services);
    }
}
