package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** The identifying properties of an HTTP exit call. */
public enum HTTPExitCallConstants {
    HOST, PORT, QUERY_STRING, URI
}
