package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of RMI interceptor bindings that {@link TransactionMonitorRmiRules} applies in one session.
 */
class RuleGroup {
    private final String name;
    private final List<InterceptorBinding> bindings = new ArrayList<InterceptorBinding>();

    RuleGroup(TransactionMonitorRmiRules owner, String name, Object unused) {
        this.name = name;
    }

    static List<InterceptorBinding> getBindings(RuleGroup group) {
        return group.bindings;
    }

    static String getName(RuleGroup group) {
        return group.name;
    }
}
