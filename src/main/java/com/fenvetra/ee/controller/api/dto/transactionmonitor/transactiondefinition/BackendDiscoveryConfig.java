/*
 * Describes how backends of one exit-point type are found. The constructor fixes the name,
 * exit-point type and identity options, and the remaining fields start at defaults.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** How backends of one exit-point type are discovered: the conditions and the identity properties. */
public class BackendDiscoveryConfig {
    private long id;
    private final String name;
    private final String exitPointType;
    private String exitPointSubType;
    private int priority;
    /**
     * The three flags start true and priority and id start at 0, so a new config has discovery and
     * correlation on.
     */
    private boolean discoveryEnabled = true;
    private boolean correlationEnabled = true;
    private boolean supportsCorrelation = true;
    /**
     * Starts as an empty array, so getDiscoveryConditions returns a non-null array with no
     * conditions unless the field is replaced.
     */
    private BackendDiscoveryCondition[] discoveryConditions = new BackendDiscoveryCondition[0];
    /**
     * Stored by reference from the constructor; the field is final, but the array's elements can
     * still change.
     */
    private final BackendIdentityOption[] identityOptions;

    public BackendDiscoveryConfig(String name, String exitPointType, BackendIdentityOption[] identityOptions) {
        this.name = name;
        this.exitPointType = exitPointType;
        this.identityOptions = identityOptions;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getExitPointType() {
        return exitPointType;
    }

    public String getExitPointSubType() {
        return exitPointSubType;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isDiscoveryEnabled() {
        return discoveryEnabled;
    }

    public boolean isCorrelationEnabled() {
        return correlationEnabled;
    }

    public boolean isSupportsCorrelation() {
        return supportsCorrelation;
    }

    public BackendDiscoveryCondition[] getDiscoveryConditions() {
        return discoveryConditions;
    }

    public BackendIdentityOption[] getIdentityOptions() {
        return identityOptions;
    }
}
