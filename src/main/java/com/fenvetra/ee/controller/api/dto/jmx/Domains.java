/*
 * Carries the list of MBean domain names as the result of a transient operation.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;

/** The MBean domains of the node. */
public class Domains implements ITransientOperationResult {
    private String[] domains;

    public void setDomains(String[] domains) {
        this.domains = domains;
    }

    @Override
    public String toString() {
        // Prints the array with Arrays.toString, so {"a", "b"} gives "domains[a, b]" and a null
        // array gives "domainsnull".
        return "domains" + java.util.Arrays.toString(domains);
    }
}
