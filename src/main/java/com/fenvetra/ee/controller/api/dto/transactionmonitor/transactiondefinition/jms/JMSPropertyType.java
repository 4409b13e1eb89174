package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

/** The types of JMS message properties. */
public enum JMSPropertyType {
    BOOLEAN, BYTE, CHARACTER, DOUBLE, FLOAT, INT, LONG, OBJECT, SHORT, STRING
}
