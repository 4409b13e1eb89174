package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

/** The kinds of JMS messages. */
public enum MessageType {
    BYTES, MAP, OBJECT, TEXT
}
