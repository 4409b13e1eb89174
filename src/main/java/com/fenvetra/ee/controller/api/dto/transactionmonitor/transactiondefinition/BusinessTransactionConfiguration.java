package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** TODO */
public class BusinessTransactionConfiguration {

    public static BusinessTransactionConfiguration getDefaultValue() {
        return new BusinessTransactionConfiguration();
    }

    public static BusinessTransactionConfiguration getDefaultBackgroundValue() {
        return new BusinessTransactionConfiguration();
    }
}
