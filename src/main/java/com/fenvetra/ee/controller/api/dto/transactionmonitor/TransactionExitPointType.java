package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** The kinds of exit calls a transaction makes. */
public enum TransactionExitPointType {
    HTTP, WEB_SERVICE, JDBC, DB, RMI, RMI_INCOMING, EJB, EJB_INCOMING, JMS, MQ, DOTNETMessaging, CACHE, APP_SERVER_CACHE,
    NOSQL, EMAIL, THRIFT, RABBITMQ, NETWORK, WEBSOCKET, ESB, CUSTOM, CUSTOM_ASYNC
}
