package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** TODO */
public class CallElementPool {

    // OTHERS: [('obtain', ''), ('recycle', 'CallElement')]
}
