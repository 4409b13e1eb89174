package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** TODO */
public class BackendDiscoveryConfig {
    private BackendDiscoveryCondition[] discoveryConditions;
    private String exitPointSubType;
    private int exitPointType;
    private String id;
    private BackendIdentityOption[] identityOptions;
    private int name;
    private String priority;
    private boolean correlationEnabled;
    private boolean discoveryEnabled;
    private boolean supportsCorrelation;

    public BackendDiscoveryCondition[] getDiscoveryConditions() {
        return discoveryConditions;
    }

    public String getExitPointSubType() {
        return exitPointSubType;
    }

    public int getExitPointType() {
        return exitPointType;
    }

    public String getId() {
        return id;
    }

    public BackendIdentityOption[] getIdentityOptions() {
        return identityOptions;
    }

    public int getName() {
        return name;
    }

    public String getPriority() {
        return priority;
    }

    public boolean isCorrelationEnabled() {
        return correlationEnabled;
    }

    public boolean isDiscoveryEnabled() {
        return discoveryEnabled;
    }

    public boolean isSupportsCorrelation() {
        return supportsCorrelation;
    }
}
