package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

/** TODO */
public enum MessageType {
    MAP, OBJECT, TEXT
}
