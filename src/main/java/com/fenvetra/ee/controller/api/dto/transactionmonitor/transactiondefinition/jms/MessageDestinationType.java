package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

/** The kinds of JMS destinations. */
public enum MessageDestinationType {
    QUEUE, TOPIC, UNKNOWN
}
