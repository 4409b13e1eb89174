package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractKeyedEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.util.ComponentId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * What the controller answered about the agent's exit calls: the backend (or remote component)
 * each exit call resolves to, the state of each backend, and the backends it no longer knows.
 * The resolvers fill it; the exit-call registry restores its state from it.
 */
public class ExitCallResolution {

    private final Map<ExitCallInfo, AbstractKeyedEntry> resolutionMap = new HashMap<ExitCallInfo, AbstractKeyedEntry>();
    private final Map<ComponentId, BackendState> backendStates = new HashMap<ComponentId, BackendState>();
    private final Set<ExitCallInfo> exitCallInfos = new LinkedHashSet<ExitCallInfo>();
    private final Set<Long> removedBackendIds = new HashSet<Long>();
    private boolean clearAllBackends;

    public Map<ExitCallInfo, AbstractKeyedEntry> getResolutionMap() {
        return resolutionMap;
    }

    public Map<ExitCallInfo, AbstractKeyedEntry> getBackendByExitCall() {
        return resolutionMap;
    }

    public Map<ComponentId, BackendState> getBackendStates() {
        return backendStates;
    }

    /**
     * The exit calls that this answer resolves; the registry drops their earlier resolutions.
     */
    public Set<ExitCallInfo> getExitCallInfos() {
        return exitCallInfos;
    }

    public Set<ExitCallInfo> getRemovedExitCalls() {
        return exitCallInfos;
    }

    public Set<Long> getRemovedBackendIds() {
        return removedBackendIds;
    }

    public boolean isClearAllBackends() {
        return clearAllBackends;
    }

    public void setClearAllBackends(boolean clearAllBackends) {
        this.clearAllBackends = clearAllBackends;
    }

    @Override
    public String toString() {
        return "ExitCallResolution{resolved=" + resolutionMap + ", backends=" + backendStates.keySet()
                + ", removedBackends=" + removedBackendIds + ", clearAll=" + clearAllBackends + "}";
    }
}
