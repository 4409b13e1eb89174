package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** TODO */
public enum JMSExitCallConstants {
    DESTINATION_NAME, DESTINATION_TYPE, HOST, MAJOR_VERSION, PORT, VENDOR
}
