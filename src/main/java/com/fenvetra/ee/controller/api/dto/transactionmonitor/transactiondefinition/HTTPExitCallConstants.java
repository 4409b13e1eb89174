package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** TODO */
public enum HTTPExitCallConstants {
    HOST, PORT, QUERY_STRING, URI
}
