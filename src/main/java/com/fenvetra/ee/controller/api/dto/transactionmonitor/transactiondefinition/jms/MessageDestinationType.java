package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

/** TODO */
public enum MessageDestinationType {
    QUEUE, TOPIC, UNKNOWN
}
