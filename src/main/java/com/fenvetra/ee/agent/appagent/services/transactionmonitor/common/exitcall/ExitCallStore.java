package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The identities that the registry made for exit points known only by their type and name, kept by
 * the name the exit-point filter resolves: names that resolve alike share one identity.
 */
public class ExitCallStore {

    private final ExitPointFilter filter;
    private final Map<String, ExitCallInfo> exitCalls = new ConcurrentHashMap<String, ExitCallInfo>();

    public ExitCallStore(ExitPointFilter filter) {
        this.filter = filter;
    }

    public ExitCallInfo getExitCall(TransactionExitPointType exitPointType, String name) {
        return exitCalls.get(key(exitPointType, name));
    }

    public void putExitCall(TransactionExitPointType exitPointType, String name, ExitCallInfo exitCall) {
        exitCalls.put(key(exitPointType, name), exitCall);
    }

    private String key(TransactionExitPointType exitPointType, String name) {
        return exitPointType + "|" + filter.resolveName(exitPointType, name);
    }
}
