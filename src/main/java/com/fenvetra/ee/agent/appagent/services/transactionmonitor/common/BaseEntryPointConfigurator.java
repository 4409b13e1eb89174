package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * Base of the entry-point rule configurators: the switch of the component, the match point
 * configuration shared by all entry points (none until one is set) and whether entry points are
 * discovered with no match point configuration of their own.
 */
public abstract class BaseEntryPointConfigurator {
    private volatile boolean enabled = true;
    private volatile boolean autoDiscoveryEnabled;
    private volatile TransactionMatchPointConfig globalMatchPointConfig;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Entry-point configurators take no exit-point configuration. */
    public void configure(ExitPointConfig config, boolean reconfigure) {
    }

    public void stop() {
    }

    protected boolean isAutoDiscoveryEnabled() {
        return autoDiscoveryEnabled;
    }

    protected TransactionMatchPointConfig getGlobalMatchPointConfig() {
        return globalMatchPointConfig;
    }
}
