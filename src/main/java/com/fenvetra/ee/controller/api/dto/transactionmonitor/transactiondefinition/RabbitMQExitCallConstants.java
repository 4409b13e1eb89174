package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** The identifying properties of a RabbitMQ exit call. */
public enum RabbitMQExitCallConstants {
    EXCHANGE, HOST, PORT, ROUTING_KEY
}
