package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

/** The name a JMS message gives a property type in its accessors (getIntProperty: "Int"). */
public class JMSPropertyTypeNames {

    public static String nameOf(JMSPropertyType type) {
        String name = type.name();
        return name.charAt(0) + name.substring(1).toLowerCase();
    }
}
