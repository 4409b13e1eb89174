package com.fenvetra.ee.controller.api.dto.transientoperations;

/** The business transaction a live discovery session captures requests of. */
public class TransientBTSnapshotConfig {
    private String btName;
    private String discoveryOperationID;
    private String entryPointType;

    public String getBtName() {
        return btName;
    }

    public String getDiscoveryOperationID() {
        return discoveryOperationID;
    }

    public String getEntryPointType() {
        return entryPointType;
    }
}
