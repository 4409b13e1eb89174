/*
 * Records how an exit call resolves to a node: the exit-point type, a subtype string and
 * identifying property pairs. All three are set once by the constructor and read through getters.
 * The property array is kept by reference, so later changes by the caller show through here.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/** How an exit call resolves to a node: its type, subtype and identifying properties. */
public class NodeResolutionInfo implements java.io.Serializable {
    private String exitPointSubtype;
    private TransactionExitPointType exitPointType;
    private NameValuePair[] properties;

    public NodeResolutionInfo(TransactionExitPointType exitPointType, String exitPointSubtype, NameValuePair[] properties) {
        this.exitPointType = exitPointType;
        this.exitPointSubtype = exitPointSubtype;
        this.properties = properties;
    }

    public String getExitPointSubtype() {
        return exitPointSubtype;
    }

    public TransactionExitPointType getExitPointType() {
        return exitPointType;
    }

    public NameValuePair[] getProperties() {
        return properties;
    }
}
