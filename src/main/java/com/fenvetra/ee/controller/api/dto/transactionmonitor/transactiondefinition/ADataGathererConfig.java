package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** TODO */
public class ADataGathererConfig {
    private int name;

    public int getName() {
        return name;
    }
}
