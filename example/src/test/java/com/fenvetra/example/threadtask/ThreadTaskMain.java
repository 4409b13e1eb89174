package com.fenvetra.example.threadtask;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineImpl;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationCache;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.example.KernelServices;

/**
 * The child main of {@link ThreadTaskJobsTest}: starts the transaction monitor behind the hidden service template, then
 * asks the monitor's thread-task cache for the id of the task name that a custom activity is handed on by (the
 * request tracking interceptor's lookup; its custom-activity rules are read under hidden names), until the
 * controller has registered it.
 */
public class ThreadTaskMain {
    public static void main(String[] args) throws Exception {
        KernelServices.start(BciEngineImpl.class, SnapshotManager2.class, TransactionMonitorAgentService.class);
        CorrelationCache cache = TransactionMonitorAgentService.getTransactionMonitor().getCorrelationCache();
        Long id = null;
        for (long end = System.currentTimeMillis() + 20000; id == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
            id = cache.get(args[0]);
        }
        System.out.println("thread task " + args[0] + " has id " + id);
    }
}
