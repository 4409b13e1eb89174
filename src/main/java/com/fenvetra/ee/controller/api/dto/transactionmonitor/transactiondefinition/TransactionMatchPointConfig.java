/*
 * Bundles one entry-point type's enabled flag, discovery config and custom definitions. The flag
 * and the discovery config are fixed at construction, and the entry-point type is set afterward.
 * The custom definitions live in a single set that both the constructor and
 * addCustomMatchPointDefinition fill.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/** The business-transaction rules of one entry-point type: whether it is on, its discovery, its custom rules. */
public class TransactionMatchPointConfig {
    private final boolean enabled;
    private final MatchPointDiscoveryConfig discoveryConfig;
    /**
     * LinkedHashSet keeps insertion order and drops duplicates by equals, which
     * CustomMatchPointDefinition as shown does not override, so only the same instance added twice
     * is dropped.
     */
    private final Set<CustomMatchPointDefinition> customDefinitions = new LinkedHashSet<CustomMatchPointDefinition>();
    private TransactionEntryPointType entryPointType;

    public TransactionMatchPointConfig(boolean enabled, MatchPointDiscoveryConfig discoveryConfig,
                                       Set<CustomMatchPointDefinition> customDefinitions) {
        this.enabled = enabled;
        this.discoveryConfig = discoveryConfig;
        // A null argument leaves the set empty; a non-null one is copied, so later changes to the
        // caller's set do not reach this config.
        if (customDefinitions != null) {
            this.customDefinitions.addAll(customDefinitions);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public MatchPointDiscoveryConfig getDiscoveryConfig() {
        return discoveryConfig;
    }

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

    public void setEntryPointType(TransactionEntryPointType entryPointType) {
        this.entryPointType = entryPointType;
    }

    public void addCustomMatchPointDefinition(CustomMatchPointDefinition definition) {
        customDefinitions.add(definition);
    }

    public Set<CustomMatchPointDefinition> getCustomDefinitions() {
        // Returns the live set, so adding or removing through it changes this config; the
        // ArrayList method below returns a copy in insertion order.
        return customDefinitions;
    }

    public ArrayList<CustomMatchPointDefinition> getCustomMatchPointDefinitionsAsArrayList() {
        return new ArrayList<CustomMatchPointDefinition>(customDefinitions);
    }
}
