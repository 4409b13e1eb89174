package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** The identifying properties of a JMS exit call. */
public enum JMSExitCallConstants {
    DESTINATION_NAME, DESTINATION_TYPE, HOST, MAJOR_VERSION, PORT, VENDOR
}
