package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** The identifying properties of a JDBC exit call. */
public enum JDBCExitCallConstants {
    HOST, MAJOR_VERSION, PORT, SCHEMA, URL, VENDOR
}
