package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** TODO */
public class ResolvedCallFactory {

    // OTHERS: [('create', 'String,String,String,CallType'), ('createForName', 'String,CallType'), ('createWithLabel', 'String,String,CallType')]
}
