package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The request URIs that servlet discovery ignores: those that meet any of its conditions (none
 * until the monitor configures one).
 */
public class ExclusionNaming {
    private final TransactionMonitor monitor;
    private final List<StringMatch> excludedUris = new CopyOnWriteArrayList<StringMatch>();

    public ExclusionNaming(TransactionMonitor monitor) {
        this.monitor = monitor;
    }

    public boolean isExcluded(String uri) {
        for (StringMatch excluded : excludedUris) {
            if (excluded.matchString(uri)) {
                return true;
            }
        }
        return false;
    }
}
