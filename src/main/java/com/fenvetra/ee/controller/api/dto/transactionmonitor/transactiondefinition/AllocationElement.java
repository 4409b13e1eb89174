package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** TODO */
public class AllocationElement {
    private String children;

    public void setChildren(String children) {
        this.children = children;
    }
}
