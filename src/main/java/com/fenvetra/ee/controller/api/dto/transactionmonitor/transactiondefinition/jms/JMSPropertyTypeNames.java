package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

/** TODO */
public class JMSPropertyTypeNames {

    // OTHERS: [('nameOf', 'JMSPropertyType')]
}
