package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

/**
 * Writes the EUM header into a response writer by calling one of its write methods.
 */
interface EUMInvoker {
    void write(Object target, String writerName, String data);
}
