package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionInfo;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * The infos of the transactions that ended, in the order they ended; the oldest gives way when it is full.
 */
public class TransactionInfoQueue {

    private final ArrayBlockingQueue<TransactionInfo> infos;

    public TransactionInfoQueue(int capacity) {
        infos = new ArrayBlockingQueue<TransactionInfo>(Math.max(capacity, 1));
    }

    public void add(TransactionInfo transactionInfo) {
        while (!infos.offer(transactionInfo)) {
            infos.poll();
        }
    }
}
