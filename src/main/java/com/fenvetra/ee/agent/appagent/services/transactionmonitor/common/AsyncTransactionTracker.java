package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.util.Clock;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The transactions that run on other threads than the one that started them. Each is registered
 * while it runs; the transaction it continues (its transaction info) counts those still pending
 * and the time since the first of them began.
 */
public class AsyncTransactionTracker {

    private final Set<TransactionContext4> running =
            Collections.newSetFromMap(new ConcurrentHashMap<TransactionContext4, Boolean>());
    private final Map<TransactionInfo, Long> startTimes =
            Collections.synchronizedMap(new WeakHashMap<TransactionInfo, Long>());

    public void register(TransactionContext4 transaction) {
        running.add(transaction);
        begin(transaction.getTransactionInfo(), true);
    }

    public void unregister(TransactionContext4 transaction) {
        running.remove(transaction);
    }

    /**
     * Begins an asynchronous task of that transaction; the number of its tasks now pending, or -1
     * when there is no transaction to continue.
     */
    public long begin(TransactionInfo info, boolean async) {
        if (info == null) {
            return -1L;
        }
        if (async) {
            synchronized (startTimes) {
                if (!startTimes.containsKey(info)) {
                    startTimes.put(info, Clock.now());
                }
            }
        }
        return countPendingTasks(info);
    }

    public long countPendingTasks(TransactionInfo info) {
        long pending = 0L;
        for (TransactionContext4 transaction : running) {
            if (info.equals(transaction.getTransactionInfo())) {
                pending++;
            }
        }
        return pending;
    }

    /**
     * The time since the first task of that transaction began, or -1 when none did.
     */
    public long getElapsedTime(TransactionInfo info) {
        Long start = startTimes.get(info);
        return start == null ? -1L : Clock.now() - start;
    }
}
