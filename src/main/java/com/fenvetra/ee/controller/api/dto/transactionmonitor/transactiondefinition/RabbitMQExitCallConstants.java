package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** TODO */
public enum RabbitMQExitCallConstants {
    EXCHANGE, HOST, PORT, ROUTING_KEY
}
