package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

/** TODO */
public class POJOMatchTypeParser {

    // OTHERS: [('parse', 'String')]
}
