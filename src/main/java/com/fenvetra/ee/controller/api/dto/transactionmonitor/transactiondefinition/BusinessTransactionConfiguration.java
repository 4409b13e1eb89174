package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** The settings of business transactions, and the defaults for those the controller has not sent. */
public class BusinessTransactionConfiguration {

    public static BusinessTransactionConfiguration getDefaultValue() {
        return new BusinessTransactionConfiguration();
    }

    public static BusinessTransactionConfiguration getDefaultBackgroundValue() {
        return new BusinessTransactionConfiguration();
    }
}
