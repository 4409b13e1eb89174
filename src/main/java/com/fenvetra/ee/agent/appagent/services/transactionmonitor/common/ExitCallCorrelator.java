package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The exit-call chains of the transactions whose last exit call went to a messaging destination or to another
 * application, kept by that destination so that the transaction that continues the request there can be
 * correlated with them.
 */
public class ExitCallCorrelator {

    private final ConcurrentMap<String, List<ExitPointEntry>> chainsByDestination = new ConcurrentHashMap<String, List<ExitPointEntry>>();

    /**
     * Keeps the exit calls of a transaction that ended with a call of that type to that destination, or that a
     * forked thread continues, under the id of the fork's exit point.
     */
    public void correlate(String destination, List<ExitPointEntry> exitCalls, TransactionExitPointType type) {
        chainsByDestination.put(key(type, destination), new ArrayList<ExitPointEntry>(exitCalls));
    }

    /**
     * Keeps the exit calls of a transaction resumed from a call of that type to that destination, under the
     * destination and under the detail of the call that reached it.
     */
    public void correlateWithDestination(String destination, List<ExitPointEntry> exitCalls, TransactionExitPointType type,
            String detail) {
        correlate(destination, exitCalls, type);
        if (detail != null) {
            correlate(destination + '/' + detail, exitCalls, type);
        }
    }

    /** The same as correlateWithDestination, as the session's end names it. */
    public void track(String destination, List<ExitPointEntry> exitCalls, TransactionExitPointType type, String detail) {
        correlateWithDestination(destination, exitCalls, type, detail);
    }

    private static String key(TransactionExitPointType type, String destination) {
        return type + ":" + destination;
    }
}
