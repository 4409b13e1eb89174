package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** TODO */
public class ResolvedCallProcessor {

    // OTHERS: [('process', 'ResolvedCall')]
}
