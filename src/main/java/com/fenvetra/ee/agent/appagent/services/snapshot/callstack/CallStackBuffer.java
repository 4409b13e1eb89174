package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The transactions of a tracking cycle whose snapshots hold tracked elements: they are captured
 * when the snapshot ends and handed on when the cycle ends.
 */
public class CallStackBuffer {

    private static final Logger logger = Logger.getLogger(CallStackBuffer.class.getName());

    private final CommonServices commonServices;
    private final AbstractCallStackTracker tracker;
    private final List<TransactionContext4> captured = new ArrayList<TransactionContext4>();

    public CallStackBuffer(CommonServices commonServices, AbstractCallStackTracker tracker) {
        this.commonServices = commonServices;
        this.tracker = tracker;
    }

    public synchronized void add(TransactionContext4 transaction) {
        captured.add(transaction);
    }

    /** Drops what the refused transaction left. */
    public synchronized void discard() {
        captured.clear();
    }

    public synchronized void clear() {
        captured.clear();
    }

    /** Ends the cycle's buffer: what it holds is logged once and dropped. */
    public synchronized void flush() {
        if (!captured.isEmpty() && logger.isDebugEnabled()) {
            logger.debug(tracker + ": " + captured.size() + " transactions with tracked elements");
        }
        captured.clear();
    }
}
