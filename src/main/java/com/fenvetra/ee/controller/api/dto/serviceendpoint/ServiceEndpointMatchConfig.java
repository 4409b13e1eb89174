/*
 * Turns detection of service endpoints on or off for a single entry-point type.
 */
package com.fenvetra.ee.controller.api.dto.serviceendpoint;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/** Whether service endpoints of an entry-point type are detected. */
public class ServiceEndpointMatchConfig {
    private TransactionEntryPointType entryPointType;
    /**
     * Defaults to false when nothing sets it.
     */
    private boolean enabled;

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
