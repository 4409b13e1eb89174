package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** TODO */
public class ADataGathererConfig {
    private String name;

    public String getName() {
        return name;
    }
}
