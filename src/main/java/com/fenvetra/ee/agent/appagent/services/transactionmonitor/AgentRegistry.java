package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The agent's choice of the exit points whose metrics are kept per exit point name (the others are kept per exit
 * point type; by default none is kept by name), and of those that their subtype names.
 */
public final class AgentRegistry {

    private static final AgentRegistry INSTANCE = new AgentRegistry();

    private final Set<String> namedExitPoints = new CopyOnWriteArraySet<String>();
    private final ExitPointFilter exitPointFilter = new ExitPointFilter();

    private AgentRegistry() {
    }

    public static AgentRegistry getInstance() {
        return INSTANCE;
    }

    /** @return the filter that tells which exit points their subtype names */
    public static ExitPointFilter getExitPointFilter() {
        return INSTANCE.exitPointFilter;
    }

    public boolean tracksByName(TransactionExitPointType exitPointType, String exitPointName) {
        return exitPointName != null && namedExitPoints.contains(exitPointType + "|" + exitPointName);
    }
}
