package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** Base of the data gatherers that the controller configures. */
public abstract class ADataGathererConfig {
    private String name;

    public String getName() {
        return name;
    }
}
